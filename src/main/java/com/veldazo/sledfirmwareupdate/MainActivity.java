/*
 * Runs firmware updates for a connected SLED and its RFID module from one screen. onCreate
 * connects through UpdateManager on a worker thread and fills in the current SD and RFID versions.
 * onResume reads the saved option (default server, manual address or internal file) to choose
 * currentServerUrl and set which buttons are enabled. Button clicks fetch version lists or start a
 * local update on worker threads and post the outcome to MainHandler, which builds the dialogs and
 * toasts on the main thread. Choosing a version calls startUpdateFromServer, and UpdateManager
 * reports update progress back through updateReceiver.
 */
package com.veldazo.sledfirmwareupdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private Button btnUpdateRF, btnUpdateSled;
    private TextView textViewCurrentSled, textViewCurrentRF, textViewOption;
    private UpdateManager updateManager;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog, versionSelectDialog;
    private MainHandler mainHandler;
    /**
     * Read by onPrepareOptionsMenu to enable or grey out the settings item; only setEnableAll
     * changes it.
     */
    private boolean enableOption=true;
    /**
     * Stays -1 until the first onResume stores the saved option; the sled button's worker thread
     * reads it to choose between the local file and the server.
     */
    private int currentOption=-1;
    /**
     * Base address passed to getAvailableVersion and updateStart. onResume sets it for the default
     * and manual options only, so it keeps its earlier value while the internal option is
     * selected.
     */
    private String currentServerUrl="";

    /**
     * Static and shared by every instance; MainHandler drops incoming messages while this is
     * false, that is, between onStop and the next onStart.
     */
    private static boolean isActivityActive;

    private PreferenceAccess preferenceAccess;

    public static final String DEFAULT_URI_ROOT="https://update.firmware.example/RFR900_Firmware";

    @Override
    protected void onStart() {
        super.onStart();
        // Must be set before any worker thread posts to MainHandler, or those messages are
        // discarded.
        isActivityActive=true;

    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityActive=false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        updateManager=new UpdateManager(getApplicationContext());
        progressDialog=new ProgressDialog(MainActivity.this);
        mainHandler=new MainHandler();
        preferenceAccess=PreferenceAccess.getInstance(MainActivity.this);

        btnUpdateRF = findViewById(R.id.updateStart_rf);
        btnUpdateSled = findViewById(R.id.updateStart_sled);
        textViewCurrentSled=findViewById(R.id.txt_current_version_SD);
        textViewCurrentRF=findViewById(R.id.txt_current_version_RFID);
        textViewOption=findViewById(R.id.option_tv);


        btnUpdateRF.setOnClickListener(new RFUpdateButtonOnClickListener());
        btnUpdateSled.setOnClickListener(new SledUpdateButtonOnClickListener());


        // Spinner style because connecting has no measurable progress; not cancelable, so the
        // screen stays blocked until the connect thread closes it or the activity finishes.
        progressDialog=new ProgressDialog(this);
        progressDialog.setTitle("Connecting to SLED...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();




        // connect() runs off the main thread. Its two outcomes reach the UI by different routes:
        // handler messages for the toast and dialog, and runOnUiThread for the version labels.
        new Thread(){
            public void run(){
                if(updateManager.connect()==false) {

                    // The toast is posted before finish(), but it is shown only if MainHandler
                    // handles it before onStop clears isActivityActive.
                    mainHandler.obtainMessage(HANDLER_CODE_MAKE_TOAST, "Fail to Connect SLED").sendToTarget();
                    finish();
                }
                else {
                    mainHandler.obtainMessage(HANDLER_CODE_CLOSE_PROGRESS_DIALOG).sendToTarget();

                    // The version getters are called inside the main-thread runnable, after the
                    // connection has succeeded.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewCurrentSled.setText(updateManager.getSDVersion());
                            textViewCurrentRF.setText(updateManager.getRFIDVersion());
                        }
                    });
                }
            }
        }.start();

        // Registered on the main thread straight after the connect thread starts, so it is in
        // place before any update can be started from the buttons.
        updateManager.registerProgressReceiver(updateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The stored option is used directly as an index into R.array.optionMenu, so it must be 0,
        // 1 or 2 for the label lookup to succeed.
        String[] options=getResources().getStringArray(R.array.optionMenu);
        int option=preferenceAccess.getOptionPreference();
        textViewOption.setText(options[option]);

        // Runs on every resume, so a change made in SettingActivity takes effect when the user
        // comes back. In the default and manual cases the sled button is left as it was; only the
        // RF button is re-enabled.
        switch(option){
            case PreferenceAccess.OPTION_DEFAULT:
                currentServerUrl=DEFAULT_URI_ROOT;
                if(!btnUpdateRF.isEnabled())
                    btnUpdateRF.setEnabled(true);
                break;

            case PreferenceAccess.OPTION_INTERNAL:
                // In internal mode only a local SD image is used, so the RF button, which always
                // needs a server version list, is turned off.
                btnUpdateRF.setEnabled(false);
                btnUpdateSled.setEnabled(true);
                break;

            case PreferenceAccess.OPTION_MANUAL:
                // getUrlPreference returns null when no manual address has been saved, and that
                // null becomes the server URL.
                currentServerUrl=preferenceAccess.getUrlPreference();
                if(!btnUpdateRF.isEnabled())
                    btnUpdateRF.setEnabled(true);
                break;
        }

        // Stored last so the sled button thread sees the option that matches the URL chosen above.
        currentOption=option;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection is closed first, then UpdateManager removes its files.
        updateManager.closeConnection();
        updateManager.deleteFiles();


        // Each dialog field may be null, or may hold a dialog that has already been dismissed, so
        // both are checked before dismissing.
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if(alertDialog!=null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        if(versionSelectDialog!=null&& versionSelectDialog.isShowing()){
            versionSelectDialog.dismiss();
        }

    }

    /**
     * Turns an UpdateManager or DownloadUtil result code into the text for the error alert.
     * Success maps to an empty string, which the local-update path treats as "no alert", and any
     * code not listed maps to "Unknown Error".
     */
    private String getErrorMessage(int result){

        Log.d(TAG,"Result="+result);
        switch(result){
            case UpdateManager.UPDATE_RESULT_CHECKSUM_ERROR:
                return "File checksum error. Please download again.";
            case UpdateManager.CHECK_RESULT_INVALID_INFO_FILE:
                return "Update info file is not valid. Please check your server status.";
            case -4:
                return "Other Command is Running... Please Try again later";
            case -5:
                return "SLED is not connected";
            case UpdateManager.UPDATE_RESULT_FAIL:
                return "Update Fail.. Probably aborted. Please try again.";
            case UpdateManager.UPDATE_RESULT_CONNECT_FAIL:
                return "Connection with RFR900 is failed.";
            case DownloadUtil.DOWNLOAD_RESULT_FAIL:
                return "Download fail. Please check your server url and network connection.";
            case UpdateManager.CHECK_RESULT_NO_NETWORK:
                return "No network connection.";
            case -14:
                return "You must connect charger";
            case UpdateManager.UPDATE_RESULT_SUCCESS:
                return "";
            default:
                return "Unknown Error";
        }
    }

    /**
     * Values for Message.what, posted from worker threads and dispatched in
     * MainHandler.handleMessage.
     */
    public static final int HANDLER_CODE_DOWNLOAD_PROGRESS =1000;
    public static final int HANDLER_CODE_SHOW_PROGRESS_DIALOG=1001;
    public static final int HANDLER_CODE_CLOSE_PROGRESS_DIALOG=1002;
    public static final int HANDLER_CODE_SHOW_ALERT_DIALOG=1003;
    public static final int HANDLER_CODE_CLOSE_ALERT_DIALOG=1004;
    public static final int HANDLER_CODE_MAKE_TOAST=1010;
    public static final int HANDLER_CODE_RFID_UPDATE_VERSION_SET=1101;
    public static final int HANDLER_CODE_SLED_UPDATE_VERSION_SET=1100;
    public static final int HANDLER_CODE_RFID_BUTTON_SET=1102;
    public static final int HANDLER_CODE_SLED_BUTTON_SET=1103;
    public static final int HANDLER_CODE_CREATE_VERSION_DIALOG=1104;


    /**
     * Bundle keys that senders use to pass dialog text, the finish flag, version lists and
     * firmware type to MainHandler.
     */
    public static final String KEY_FINISH="msg_finish";
    public static final String KEY_TITLE="msg_title";
    public static final String KEY_MESSAGE="msg_message";
    public static final String KEY_VERSION_ARRAY="version_array";
    public static final String KEY_TYPE="type";

    /**
     * Created in onCreate on the main thread, so it handles messages on that thread and can safely
     * touch views and dialogs. arg1 and arg2 are logged but not used for dispatch.
     */
    private class MainHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG,"MainHandler Message = "+msg.what+" command = "+msg.arg1+" result = "+msg.arg2+" obj = data");

            if(isActivityActive==false) {
                Log.d(TAG,"MainActivity is not active");
                return;
            }


            switch(msg.what){
                case HANDLER_CODE_CLOSE_PROGRESS_DIALOG:
                    if(progressDialog!=null)
                        progressDialog.dismiss();
                    break;
                case HANDLER_CODE_DOWNLOAD_PROGRESS:
                    if(progressDialog==null)
                        return;

                    // The sender must put an Integer in obj; it is unboxed here into the
                    // horizontal bar's 0-100 range.
                    progressDialog.setProgress((int)msg.obj);
                    break;

                case HANDLER_CODE_SHOW_PROGRESS_DIALOG:

                    // A new dialog replaces the field on every request, so later progress and
                    // close messages apply to the newest one.
                    progressDialog=new ProgressDialog(MainActivity.this);
                    String progressTitle=msg.getData().getString(KEY_TITLE);
                    String progressMessage=msg.getData().getString(KEY_MESSAGE);

                    progressDialog.setTitle(progressTitle);
                    progressDialog.setMessage(progressMessage);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.show();

                    break;

                case HANDLER_CODE_SHOW_ALERT_DIALOG:

                    String title=msg.getData().getString(KEY_TITLE);
                    String message=msg.getData().getString(KEY_MESSAGE);
                    // When KEY_FINISH is absent, getBoolean returns false, so the alert only
                    // closes itself and the activity stays open.
                    final boolean isFinish=msg.getData().getBoolean(KEY_FINISH);

                    alertDialog=new AlertDialog.Builder(MainActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if(isFinish)
                                        finish();
                                }
                            })
                            .create();

                    alertDialog.show();

                    break;

                case HANDLER_CODE_CLOSE_ALERT_DIALOG:
                    if(alertDialog!=null)
                        alertDialog.dismiss();
                    break;
                case HANDLER_CODE_MAKE_TOAST:
                    String toast=(String)msg.obj;
                    Toast.makeText(getApplicationContext(),toast,Toast.LENGTH_LONG).show();
                    break;

                case HANDLER_CODE_SLED_UPDATE_VERSION_SET:

                    break;

                case HANDLER_CODE_RFID_UPDATE_VERSION_SET:
                    break;

                case HANDLER_CODE_RFID_BUTTON_SET:
                    // obj must be a Boolean; it sets the enabled state directly.
                    boolean rfidBtnEnable=(Boolean)msg.obj;
                    btnUpdateRF.setEnabled(rfidBtnEnable);
                    break;

                case HANDLER_CODE_SLED_BUTTON_SET:

                    boolean sdBtnEnable=(Boolean)msg.obj;
                    btnUpdateSled.setEnabled(sdBtnEnable);
                    break;

                case HANDLER_CODE_CREATE_VERSION_DIALOG:
                    // Item order in the dialog follows the list returned by getAvailableVersion.
                    // An empty list still opens the titled dialog, just with no choices.
                    final String[] versionsArray=msg.getData().getStringArray(KEY_VERSION_ARRAY);
                    final String type=msg.getData().getString(KEY_TYPE);


                    AlertDialog.Builder alertBuilder=new AlertDialog.Builder(MainActivity.this);
                    // The type string starts the title; for example, the SD type with the suffix
                    // reads as type followed by "- select version to update".
                    alertBuilder.setTitle(type+"- select version to update");
                    alertBuilder.setItems(versionsArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The chosen version string and the type captured from the message go
                            // to startUpdateFromServer, which runs the update on its own thread.
                            String selectVersion=versionsArray[which];
                            startUpdateFromServer(type,selectVersion);

                            dialog.dismiss();
                        }
                    });

                    versionSelectDialog=alertBuilder.create();
                    versionSelectDialog.show();

                    break;

            }
        }
    };

    /**
     * Does its work on a new thread because both the local update and the version download block.
     * Results go back only through MainHandler messages.
     */
    private class SledUpdateButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                   // Only the internal option updates from a file on external storage; every other
                   // option, including -1 before the first resume, asks the server.
                   if(currentOption==PreferenceAccess.OPTION_INTERNAL) {

                       String externalStorage=Environment.getExternalStorageDirectory().getAbsolutePath();
                       File file=new File(externalStorage+File.separator+UpdateManager.FIRMWARE_FILE_NAME);
                       // Checked before updateLocal so a missing file gives a toast showing the
                       // expected path instead of an error code.
                       if(file.exists()==false) {
                           mainHandler.obtainMessage(HANDLER_CODE_MAKE_TOAST,"F/W file not found! Expected: "+file.getPath()).sendToTarget();
                           return;
                       }


                       int result = updateManager.updateLocal(externalStorage+ File.separator+UpdateManager.FIRMWARE_FILE_NAME);
                       if (result != UpdateManager.UPDATE_RESULT_SUCCESS) {
                           String errorMessage = getErrorMessage(result);
                           // Codes that getErrorMessage maps to an empty string produce no alert.
                           if (!errorMessage.isEmpty()) {
                               Bundle bundle = new Bundle();
                               bundle.putString(KEY_TITLE, "Error");
                               bundle.putString(KEY_MESSAGE, errorMessage);


                               Message message = mainHandler.obtainMessage(HANDLER_CODE_SHOW_ALERT_DIALOG);
                               message.setData(bundle);
                               message.sendToTarget();
                           }
                       }
                   }
                    else {

                       List<String> versions=updateManager.getAvailableVersion(currentServerUrl,UpdateManager.FIRMWARE_TYPE_SD);
                       // Null means the version information could not be read. The handler shows
                       // an alert without KEY_FINISH, so the activity stays open.
                       if(versions==null){
                           Bundle bundle = new Bundle();
                           bundle.putString(KEY_TITLE, "Error");
                           bundle.putString(KEY_MESSAGE, "Can not access version information on server. Please check server path and status.");

                           Message message = mainHandler.obtainMessage(HANDLER_CODE_SHOW_ALERT_DIALOG);
                           message.setData(bundle);
                           message.sendToTarget();
                           return;
                       }

                       // The list is converted to an array because Bundle carries String arrays
                       // but not List objects.
                       String[] versionsArray=versions.toArray(new String[versions.size()]);

                       Bundle bundle=new Bundle();
                       bundle.putStringArray(KEY_VERSION_ARRAY,versionsArray);
                       bundle.putString(KEY_TYPE,UpdateManager.FIRMWARE_TYPE_SD);

                       Message message=mainHandler.obtainMessage(HANDLER_CODE_CREATE_VERSION_DIALOG);
                       message.setData(bundle);
                       message.sendToTarget();

                    }

                }//run

            }).start();
        }
    }

    /**
     * Follows the same server path as the sled listener, except the firmware type is the RFID
     * model reported by the device, not a fixed SD type.
     */
    private class RFUpdateButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Called on the worker thread because it reads from the connected device; the
                    // same string is used as the server type and as the dialog title prefix.
                    String RFIDType=updateManager.getRFIDModelProduct();

                    List<String> versions=updateManager.getAvailableVersion(currentServerUrl,RFIDType);
                    if(versions==null){
                        Bundle bundle = new Bundle();
                        bundle.putString(KEY_TITLE, "Error");
                        bundle.putString(KEY_MESSAGE, "Can not access version information on server. Please check server path and status.");

                        Message message = mainHandler.obtainMessage(HANDLER_CODE_SHOW_ALERT_DIALOG);
                        message.setData(bundle);
                        message.sendToTarget();
                        return;
                    }

                    String[] versionsArray=versions.toArray(new String[versions.size()]);

                    Bundle bundle=new Bundle();
                    bundle.putStringArray(KEY_VERSION_ARRAY,versionsArray);
                    bundle.putString(KEY_TYPE,RFIDType);

                    Message message=mainHandler.obtainMessage(HANDLER_CODE_CREATE_VERSION_DIALOG);
                    message.setData(bundle);
                    message.sendToTarget();

                }

            }).start();
        }
    }

    /**
     * Runs updateStart on a new thread and reports only failures through an alert. Success and
     * progress are shown by updateReceiver instead.
     */
    private void startUpdateFromServer(final String type,final String targetVersion){
        new Thread(new Runnable() {
            @Override
            public void run() {

                // currentServerUrl is read when the thread runs, so it uses the value set by the
                // most recent onResume.
                int result = updateManager.updateStart(currentServerUrl,type,targetVersion);

                if (result != UpdateManager.UPDATE_RESULT_SUCCESS) {
                    // Any result other than success gets an alert here, even when getErrorMessage
                    // returns "Unknown Error".
                    String errorMessage = getErrorMessage(result);

                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_TITLE, "Error");
                    bundle.putString(KEY_MESSAGE, errorMessage);

                    Message message = mainHandler.obtainMessage(HANDLER_CODE_SHOW_ALERT_DIALOG);
                    message.setData(bundle);
                    message.sendToTarget();
                }

            }//run

        }).start();
    }


    /**
     * Toggles both update buttons and the settings menu flag together.
     */
    private void setEnableAll(boolean enable){

        if(enable){
            btnUpdateSled.setEnabled(true);
            btnUpdateRF.setEnabled(true);
            enableOption=true;
        }
        else{
            btnUpdateSled.setEnabled(false);
            btnUpdateRF.setEnabled(false);
            enableOption=false;

        }

        // Forces onPrepareOptionsMenu to run again, so the settings icon picks up the new
        // enableOption value.
        invalidateOptionsMenu();
    }

    /**
     * Each progress callback uses one value as a small protocol: a negative percent opens a new
     * bar with the given maximum, 0 to 100 moves it, 101 marks completion, and other values are
     * ignored.
     */
    private UpdateReceiver updateReceiver=new UpdateReceiver() {
        @Override
        public void onProgress(int percent,int progressMax) {

            // A new dialog is created for each update run, so a later run never reuses the
            // dismissed one.
            if(percent<0) {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setTitle("SD F/W Update");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setMax(progressMax);
                progressDialog.show();
            }
            else if(percent>=0 && percent<=100)
                progressDialog.setProgress(percent);
            else if(percent==101){
                // After the SD update completes, the app must close. The alert cannot be
                // cancelled, and its only button finishes the activity.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),"Update Complete!",Toast.LENGTH_LONG).show();

                alertDialog=new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Firmware Update complete")
                        .setMessage("Update is completed.\nThis application will be closed")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .create();

                alertDialog.show();


            }//percent=101

        }

        @Override
        public void onRFProgress(int percent,int maxValue) {

            // Same protocol as onProgress, with an RFID-specific title.
            if(percent<0) {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setTitle("RFID F/W Update");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setMax(maxValue);
                progressDialog.show();
            }
            else if(percent>=0 && percent<=100)
                progressDialog.setProgress(percent);
            else if(percent==101){
                // Unlike the SD path, the activity stays open; the RFID label is reread from the
                // device so it shows the newly installed version.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),"RFID F/W Update Complete!",Toast.LENGTH_LONG).show();

                textViewCurrentRF.setText(updateManager.getRFIDVersion());

            }//percent=101

        }
    };

 /**
  * Called again after invalidateOptionsMenu. An alpha of 130 out of 255 draws the icon at about
  * 51% opacity, so it looks disabled.
  */
 @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item=menu.findItem(R.id.setting);

        if(enableOption){
            item.setEnabled(true);
            item.getIcon().setAlpha(255);
        }
        else{
            item.setEnabled(false);
            item.getIcon().setAlpha(130);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opening SettingActivity stops this activity, and returning runs onResume, which applies
        // any new option.
        if (id == R.id.setting) {
            startActivity(new Intent(MainActivity.this,SettingActivity.class));
        }

        // Returns true for every item, so no menu selection is passed on to the superclass.
        return true;
    }
}
