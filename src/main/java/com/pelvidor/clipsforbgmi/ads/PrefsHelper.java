package com.pelvidor.clipsforbgmi.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to one SharedPreferences file. init must run before getString or putString. The
 * key "" holds the chosen language.
 */
public class PrefsHelper {

    /**
     * Static, so after init the file stays open for the life of the process.
     */
    private static SharedPreferences preferences;

    /**
     * Opens the preferences file. Calling it again opens the same file.
     *
     * @param context Any Context; its application context is kept. A null context (a fragment
     *                whose activity is not taken yet) leaves the file as it was
     */
    public static void init(Context context) {
        // The application context is kept, so the static field never holds an activity.
        if (context != null)
            preferences = context.getApplicationContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * @param key Key the value was saved under
     * @return The saved value, or "" when nothing is saved
     */
    public static String getString(String key) {
        return preferences.getString(key, "");
    }

    /**
     * Save String value to Shared Preferences
     *
     * @param key   Key to save the value under
     * @param value Value to save for key
     */
    public static void putString(String key, String value) {
        // apply writes to disk in the background, but getString sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }
}
