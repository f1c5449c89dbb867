/*
 * Shows the settings screen: onCreate puts a new SettingFragment in place of the activity's whole
 * content view.
 */
package com.veldazo.sledfirmwareupdate;

import android.app.Activity;
import android.os.Bundle;

public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingFragment())
                .commit();
    }
}
