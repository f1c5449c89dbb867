/*
 * Sends the app's local-update broadcast and checks what the receiver broadcasts back. Progress
 * and result intents are read from Robolectric's record of every broadcast the application sent,
 * which includes the test's own. One test updates from a file in external storage against the
 * registered SledManager; the other runs with no "sled" service.
 */
package com.veldazo.sledfirmwareupdate;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest extends AppTestBase {

    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void localUpdateBroadcastsProgressAndResult() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "local.bin");
        byte[] image = new byte[2000];
        for (int i = 0; i < image.length; i++) {
            // Byte values wrap every 256, so the 2000-byte image repeats its pattern almost eight
            // times.
            image[i] = (byte) i;
        }
        Files.write(file.toPath(), image);
        Intent intent = new Intent(IntentReceiver.INTENT_ACTION_SLED_UPDATE_LOCAL);
        intent.putExtra(IntentReceiver.INTENT_DATA_SLED_UPDATE_URL, file.getPath());

        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The whole update runs before the result intent appears, hence the long wait.
        waitFor(() -> broadcasts().stream()
                .anyMatch(i -> IntentReceiver.INTENT_ACTION_RESULT.equals(i.getAction())), 60000);

        Intent result = broadcasts().stream()
                .filter(i -> IntentReceiver.INTENT_ACTION_RESULT.equals(i.getAction())).findFirst().get();
        assertEquals(0, result.getIntExtra(IntentReceiver.INTENT_DATA_RESULT, -99));
        Intent progress = broadcasts().stream()
                .filter(i -> IntentReceiver.INTENT_ACTION_PRGS.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(100, progress.getIntExtra(IntentReceiver.INTENT_DATA_SLED_PRGS, -1));
        assertArrayEquals(image, sled.getSledImage());
    }

    @Test
    public void localUpdateWithoutSledBroadcastsConnectionFailure() throws Exception {
        // With no "sled" service the reader cannot connect.
        registerSled(null);
        Intent intent = new Intent(IntentReceiver.INTENT_ACTION_SLED_UPDATE_LOCAL);
        intent.putExtra(IntentReceiver.INTENT_DATA_SLED_UPDATE_URL, "/none.bin");

        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        waitFor(() -> broadcasts().stream()
                .anyMatch(i -> IntentReceiver.INTENT_ACTION_RESULT.equals(i.getAction())), 15000);
        // The code is taken from the newest broadcast and must be -1001 when there is no SLED
        // service.
        assertEquals(-1001, broadcasts().get(broadcasts().size() - 1)
                .getIntExtra(IntentReceiver.INTENT_DATA_RESULT, 0));
    }
}
