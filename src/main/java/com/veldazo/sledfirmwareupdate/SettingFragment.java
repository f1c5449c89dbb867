/*
 * Shows the settings screen from an XML resource, with a list for the update option and a text
 * field for a manual server address. Each preference's summary reflects its current value, both
 * when the fragment opens and on every change. The manual address field is enabled only while the
 * option is "1".
 */
package com.veldazo.sledfirmwareupdate;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{
    /**
     * Protected so PreferenceAccess in the same package can read the values this screen saves.
     */
    protected static final String PREF_KEY_OPTION="selectOptionSettings";
    protected static final String PREF_KEY_MANUAL="manualAddressSettings";

    private ListPreference optionPreference;
    private EditTextPreference manualAddressPreference;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_settings);


        optionPreference = (ListPreference)findPreference(PREF_KEY_OPTION);
        manualAddressPreference = (EditTextPreference)findPreference(PREF_KEY_MANUAL);

        optionPreference.setOnPreferenceChangeListener(this);
        manualAddressPreference.setOnPreferenceChangeListener(this);


        String option=optionPreference.getValue();
        String manualValue=manualAddressPreference.getText();

        // A missing text is replaced with an empty string so the summary shows blank.
        if(manualValue==null)
            manualValue="";

        syncSummaryWithValue(optionPreference,option);
        syncSummaryWithValue(manualAddressPreference,manualValue);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {

        // The listener runs before the value is saved, so the incoming value is used. Returning
        // true allows the change to be saved.
        syncSummaryWithValue(preference,value.toString());
        return true;
    }

    /**
     * The option branch depends on manualAddressPreference already being set in onCreate. Option
     * values other than "0", "1" or "2" leave both the summary and the manual field unchanged.
     */
    private void syncSummaryWithValue(Preference preference,String value){

        String key = preference.getKey();
        if (key.equals(PREF_KEY_OPTION)) {

            if(value.equals("0")){
                manualAddressPreference.setEnabled(false);
                preference.setSummary("Default");
            }
            else if(value.equals("1")){
                manualAddressPreference.setEnabled(true);
                preference.setSummary("Manual");
            }
            else if(value.equals("2")){
                manualAddressPreference.setEnabled(false);
                preference.setSummary("Internal");
            }

        }

        // The manual address summary simply shows the address as entered.
        if(key.equals(PREF_KEY_MANUAL)){
            preference.setSummary(value);
        }
    }
}
