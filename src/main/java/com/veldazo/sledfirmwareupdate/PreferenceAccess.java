/*
 * Wraps the default SharedPreferences as a process-wide singleton that reads and writes the update
 * option and the manual server address. Both values use the keys defined in SettingFragment. The
 * option is stored as a string, so the getter parses it and the setter converts it.
 */
package com.veldazo.sledfirmwareupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceAccess {
    /**
     * These values match the strings "0", "1" and "2" that SettingFragment checks in the option
     * list.
     */
    public static final int OPTION_DEFAULT=0;
    public static final int OPTION_MANUAL=1;
    public static final int OPTION_INTERNAL=2;

    private Context context;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public static PreferenceAccess mInstance;


    private PreferenceAccess(Context context){
        this.context=context;
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        editor=sharedPreferences.edit();

    }

    /**
     * The first caller's context is the one kept; later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized PreferenceAccess getInstance(Context context){
        if(mInstance==null)
            mInstance=new PreferenceAccess(context);

        return mInstance;
    }

    public String getUrlPreference(){
        return sharedPreferences.getString(SettingFragment.PREF_KEY_MANUAL,null);
    }

    public int getOptionPreference(){

        // The "0" fallback applies when nothing is stored yet, so a fresh install reads as
        // OPTION_DEFAULT.
        String optionValue=sharedPreferences.getString(SettingFragment.PREF_KEY_OPTION,"0");

        int option=OPTION_DEFAULT;
        // A stored value that does not parse as an int leaves option at OPTION_DEFAULT; for
        // example, "2" gives 2 and "x" gives 0.
        try {
            option=Integer.parseInt(optionValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return option;
    }

    public void setOptionPreference(int option){

        editor.putString(SettingFragment.PREF_KEY_OPTION,String.valueOf(option));
        // commit() writes synchronously; the single shared editor is reused for every write.
        editor.commit();
    }

    public void setUrlPreference(String value){

        editor.putString(SettingFragment.PREF_KEY_MANUAL,value);
        editor.commit();
    }
}
