/*
 * Receives two update broadcasts and runs the work on a background thread, so onReceive can
 * return. Both actions read the same string extra, either a URL or a local file path, and start an
 * UpdateThread with a new UpdateManager built from the application context. The thread connects
 * first and, if that fails, broadcasts INTENT_ACTION_RESULT with
 * UpdateManager.UPDATE_RESULT_CONNECT_FAIL. For the local action it then runs updateLocal on the
 * path and broadcasts its result code; otherwise it deletes the manager's files and closes the
 * connection. Result broadcasts go through the context stored by the latest onReceive call.
 */
package com.veldazo.sledfirmwareupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IntentReceiver extends BroadcastReceiver {
    private static final String TAG = IntentReceiver.class.getName();

    public static final String INTENT_ACTION_PRGS = "action.sled.update.prgs";
    public static final String INTENT_DATA_SLED_PRGS = "sled.update.prgs";
    public static final String INTENT_ACTION_RESULT = "action.sled.update.result";  //result
    public static final String INTENT_DATA_RESULT = "sled.update.result";           //data

    public static final String INTENT_ACTION_SLED_UPDATE = "android.bluebird.sled.update";
    public static final String INTENT_DATA_SLED_UPDATE_URL = "sled.update.url";

    public static final String INTENT_ACTION_SLED_UPDATE_LOCAL = "android.bluebird.sled.local";

    private Context context;

    /**
     * Holds one update request; run() uses the manager in connect-then-act order.
     */
    private class UpdateThread extends Thread
    {
        private String url;
        private String type;
        private boolean isLocal;
        private UpdateManager updateManager;

        public UpdateThread(String url, String type, UpdateManager manager, boolean isLocal)
        {
            this.url = url;
            this.type = type;
            this.updateManager = manager;
            this.isLocal = isLocal;
        }
        @Override
        public void run() {
            // Without a manager there is nothing to do, and no result is broadcast.
            if(updateManager == null)
                return;

            if(!updateManager.connect())
            {
                Log.w(TAG, "Connection Fail...");
                Intent intent = new Intent(INTENT_ACTION_RESULT);
                intent.putExtra(INTENT_DATA_RESULT, UpdateManager.UPDATE_RESULT_CONNECT_FAIL);
                context.sendBroadcast(intent);
                return;
            }

            if(isLocal)
            {

                int resultCode = this.updateManager.updateLocal(this.url);
                Log.d(TAG, "SLED Local update result = " + resultCode);
                Intent intent = new Intent(INTENT_ACTION_RESULT);
                intent.putExtra(INTENT_DATA_RESULT, resultCode);
                context.sendBroadcast(intent);
            }
            else
            {
                updateManager.deleteFiles();
                updateManager.closeConnection();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceiver!  action=" + action);

        // Stored before the thread starts, because UpdateThread.run() sends its broadcasts through
        // this field.
        this.context = context;

        // Other actions are ignored.
        switch (action)
        {
            case INTENT_ACTION_SLED_UPDATE:
                String url = intent.getStringExtra(INTENT_DATA_SLED_UPDATE_URL);
                // The application context outlives this onReceive call, so the manager can keep
                // using it from the thread.
                UpdateThread thread = new UpdateThread(url, UpdateManager.FIRMWARE_TYPE_SD, new UpdateManager(context.getApplicationContext()), false);
                thread.start();
                break;
            case INTENT_ACTION_SLED_UPDATE_LOCAL:
                // The local action reuses the URL extra key to carry the file path.
                String filePath = intent.getStringExtra(INTENT_DATA_SLED_UPDATE_URL);
                thread = new UpdateThread(filePath, UpdateManager.FIRMWARE_TYPE_SD, new UpdateManager(context.getApplicationContext()), true);
                thread.start();
                break;
        }
    }
}
