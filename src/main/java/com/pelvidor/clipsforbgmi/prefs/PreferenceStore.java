package com.pelvidor.clipsforbgmi.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * One Editor is created up front and reused for every save.
 */
public class PreferenceStore {

    public SharedPreferences.Editor editor;
    public SharedPreferences preferences;

    /**
     * Constructor for initializing the SharedPreferences and Editor instances
     *
     * @param context Context used to get the default preferences
     */
    public PreferenceStore(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = this.preferences.edit();
    }



    /**
     * Save boolean value to Shared Preferences
     *
     * @param key   Key to save the value under
     * @param value Value to save for key
     */
    public void saveBoolean(String key, Boolean value) {
        // A null value throws when unboxed to boolean.
        editor.putBoolean(key, value);
        // commit() writes synchronously on the calling thread. Its success result is ignored.
        editor.commit();
    }

}
