/*
 * Drives MainActivity through Robolectric with the SledManager from AppTestBase and, where needed,
 * a local HTTP server serving firmware folders. Each test starts the activity and waits for the
 * RFID version to show. It then presses buttons, picks from the version dialog and checks toasts,
 * dialogs and the images the SledManager received. Options are set through shared preferences or
 * the settings screen, and a pause followed by a resume makes the activity show a changed option.
 */
package com.veldazo.sledfirmwareupdate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * Resolved against the working directory; its RFR and RFID folders hold the versions that
     * serve() exposes.
     */
    private static final File FIRMWARE = new File("stubs/firmware");

    private ActivityController<MainActivity> controller;

    private MainActivity startConnected() throws Exception {
        // setup() runs create, start and resume; the controller is kept so tests can pause and
        // resume later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Waits for the RFID version text, which this helper takes as the sign of a connected
        // start.
        waitFor(() -> text(activity, R.id.txt_current_version_RFID).length() > 0, 15000);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses the button and waits for the list of versions the server gives. */
    private static void showVersions(MainActivity activity, int button) throws Exception {
        // The dialog shown before the click is kept, so the wait ends only when a newer one
        // appears.
        final Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before, 15000);
    }

    private static void chooseVersion(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void startConnectsAndShowsBothVersions() throws Exception {
        MainActivity activity = startConnected();

        assertEquals("Default", text(activity, R.id.option_tv));
        // With no option stored, the screen shows Default and the server address is an https one.
        assertTrue(ReflectionHelpers.<String>getField(activity, "currentServerUrl").startsWith("https://"));
        assertEquals("RFR900-00010000", text(activity, R.id.txt_current_version_SD));
        // The versions reported by the SledManager that AppTestBase registers.
        assertEquals("102030", text(activity, R.id.txt_current_version_RFID));
        // Once connected, the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startWithoutSledToastsAndFinishes() throws Exception {
        registerSled(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The activity finishes on its own; the toast wait is short because the toast comes with
        // finishing.
        waitFor(activity::isFinishing, 15000);
        waitFor(() -> "Fail to Connect SLED".equals(toast()), 2000);
    }

    @Test
    public void optionIsShownAndInternalDisablesRfButton() throws Exception {
        // Option "2" is shown as "Internal" and disables only the RFID button.
        setOption("2", "");
        MainActivity activity = startConnected();
        assertEquals("Internal", text(activity, R.id.option_tv));
        assertFalse(activity.findViewById(R.id.updateStart_rf).isEnabled());
        assertTrue(activity.findViewById(R.id.updateStart_sled).isEnabled());

        // Port 1 is only stored and no request is made; pause and resume make the activity read
        // the option again.
        setOption("1", "http://127.0.0.1:1");
        controller.pause().resume();
        assertEquals("Manual", text(activity, R.id.option_tv));
        assertTrue(activity.findViewById(R.id.updateStart_rf).isEnabled());
    }

    @Test
    public void sledUpdateFromServerSendsTheCheckedImage() throws Exception {
        serve(FIRMWARE);
        MainActivity activity = startConnected();

        showVersions(activity, R.id.updateStart_sled);
        // Picks the first listed version, whose files lie in RFR/RFR900-00010100.
        chooseVersion(0);
        waitFor(() -> "Update Complete!".equals(toast()), 60000);

        byte[] file = Files.readAllBytes(new File(FIRMWARE, "RFR/RFR900-00010100/firmware.bin").toPath());
        // The SledManager must receive the downloaded file without its last 15 bytes.
        assertArrayEquals(Arrays.copyOf(file, file.length - 15), sled.getSledImage());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Firmware Update complete", shadowOf(done).getTitle());
    }

    @Test
    public void sledUpdateFromInternalFile() throws Exception {
        byte[] image = "an image without a descriptor".getBytes();
        // With option "2" the SLED button reads firmware.bin from external storage, and this
        // content must be sent whole.
        Files.write(new File(Environment.getExternalStorageDirectory(), "firmware.bin").toPath(), image);
        setOption("2", "");
        MainActivity activity = startConnected();

        activity.findViewById(R.id.updateStart_sled).performClick();
        waitFor(() -> "Update Complete!".equals(toast()), 60000);
        assertArrayEquals(image, sled.getSledImage());
    }

    @Test
    public void rfidUpdateFromServerCompletes() throws Exception {
        serve(FIRMWARE);
        MainActivity activity = startConnected();

        showVersions(activity, R.id.updateStart_rf);
        chooseVersion(0);
        waitFor(() -> "RFID F/W Update Complete!".equals(toast()), 60000);

        byte[] file = Files.readAllBytes(new File(FIRMWARE, "RFID/2.1.0/firmware.bin").toPath());
        // The RFID file from the server is sent whole, unlike the SLED one.
        assertArrayEquals(file, sled.getRfidImage());
        assertEquals("RFID F/W Update", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadErrorsShowTheirMessages() throws Exception {
        File root = Files.createTempDirectory("firmware").toFile();
        File rfr = new File(root, "RFR");
        // versionlist names two versions: bad-md5 has a three-line info file and a 5-byte image,
        // and bad-info's info file has only its name line.
        write(new File(rfr, "versionlist.txt"), "bad-md5\nbad-info\n");
        write(new File(rfr, "bad-md5/firmware_info.txt"), "bad-md5\n00000000000000000000000000000000\n5\n");
        write(new File(rfr, "bad-md5/firmware.bin"), "image");
        write(new File(rfr, "bad-info/firmware_info.txt"), "bad-info\n");
        serve(root);
        MainActivity activity = startConnected();

        showVersions(activity, R.id.updateStart_sled);
        assertEquals("File checksum error. Please download again.", errorAfterChoosing(0));
        showVersions(activity, R.id.updateStart_sled);
        assertEquals("Update info file is not valid. Please check your server status.", errorAfterChoosing(1));
        showVersions(activity, R.id.updateStart_sled);
        // Stopped after the list is shown, so the download of the chosen version cannot connect;
        // setting it to null keeps @After from stopping it again.
        server.stop(0);
        server = null;
        assertEquals("Download fail. Please check your server url and network connection.", errorAfterChoosing(0));
    }

    /** Chooses a listed version and returns the error the app then shows. */
    private static String errorAfterChoosing(int item) throws Exception {
        chooseVersion(item);
        // The chooser dialog is taken after the click, so the wait ends only when the error dialog
        // replaces it.
        final Dialog chooser = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != chooser, 15000);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissed so it is closed before the next list opens; its message is still read through
        // its shadow.
        error.dismiss();
        return shadowOf(error).getMessage().toString();
    }

    @Test
    public void settingsMenuOpensSettingsAndTheChoiceShows() throws Exception {
        MainActivity activity = startConnected();
        shadowOf(activity).clickMenuItem(R.id.setting);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        // SettingActivity puts its fragment in android.R.id.content, so it is found there.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListPreference option = (ListPreference) fragment.findPreference(SettingFragment.PREF_KEY_OPTION);
        assertEquals("0", option.getValue());
        // setValue alone does not call the change listener, so the test calls it with the new
        // value, as a user pick would, and then stores the value.
        option.getOnPreferenceChangeListener().onPreferenceChange(option, "1");
        option.setValue("1");
        assertEquals("Manual", option.getSummary());
        // Choosing Manual enables the manual address preference.
        assertTrue(fragment.findPreference(SettingFragment.PREF_KEY_MANUAL).isEnabled());

        // Pause and resume make the main screen read the new option.
        controller.pause().resume();
        assertEquals("Manual", text(activity, R.id.option_tv));
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are made first, since the versions lie in subfolders.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }
}
