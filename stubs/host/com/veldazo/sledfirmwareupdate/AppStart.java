/*
 * Host of the app's start: Android would launch MainActivity; here Robolectric does, with the
 * SLED stand-in (stubs/java, com.veldazo.sled.SledManager) as the "sled" system service, set up
 * as for the tests (AppTestBase). It lets the app connect and prints what the screen shows.
 * Run: mvn -q test -Dtest=AppStart
 * Optional: -Doption=0|1|2 (Default, Manual, Internal) and -Daddress=<manual server address>.
 */
package com.veldazo.sledfirmwareupdate;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        if (System.getProperty("option") != null) {
            setOption(System.getProperty("option"), System.getProperty("address", ""));
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView sledVersion = activity.findViewById(R.id.txt_current_version_SD);
        long end = System.currentTimeMillis() + 15000;
        while (sledVersion.getText().length() == 0 && !activity.isFinishing()
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Option:       " + ((TextView) activity.findViewById(R.id.option_tv)).getText());
        System.out.println("SLED version: " + sledVersion.getText());
        System.out.println("RFID version: " + ((TextView) activity.findViewById(R.id.txt_current_version_RFID)).getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:       " + shadowOf(dialog).getTitle());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast:        " + ShadowToast.getTextOfLatestToast());
        }
        if (activity.isFinishing()) {
            System.out.println("The activity finished.");
        }
    }
}
