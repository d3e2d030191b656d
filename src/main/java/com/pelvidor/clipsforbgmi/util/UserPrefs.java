package com.pelvidor.clipsforbgmi.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pelvidor.clipsforbgmi.MainActivity;
import com.pelvidor.clipsforbgmi.model.UserProfile;

/**
 * Keeps the signed-in user as one JSON value in its own preferences file.
 */
public class UserPrefs {

    private static final String KEY_USER = "user";

    /**
     * One editor is created and reused by every write of this instance.
     */
    public SharedPreferences.Editor editor;
    public SharedPreferences preferences;
    private final Gson gson = new Gson();

    /**
     * @param context Context used to open the preferences file
     */
    public UserPrefs(Context context) {
        this.preferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
    }

    /**
     * Replaces the stored user with this one.
     */
    public void saveUser(UserProfile user) {
        editor.putString(KEY_USER, gson.toJson(user));
        // commit writes to disk synchronously before it returns.
        editor.commit();
    }

    /**
     * @return The stored user, or an empty UserProfile (every field null or 0) when none is stored
     */
    public UserProfile loadUser() {
        String json = preferences.getString(KEY_USER, null);
        if (json == null) {
            return new UserProfile();
        }
        // Gson turns a stored "null", written by saveUser(null), back into null rather than an
        // empty profile.
        return gson.fromJson(json, UserProfile.class);
    }

    /**
     * @return true when the stored user has a non-empty id
     */
    public boolean isSignedIn() {
        String userId = loadUser().getUserId();
        return userId != null && !userId.isEmpty();
    }

    /**
     * Keeps the stored user's id, email and other fields, and takes the name, bio, picture, insta
     * URL and phone of the given profile.
     */
    public void updateUser(UserProfile user) {
        // Every listed field is copied even when null, so a null in the given profile clears the
        // stored value.
        UserProfile stored = loadUser();
        stored.setUserName(user.getUserName());
        stored.setBio(user.getBio());
        stored.setProfile(user.getProfile());
        stored.setInstaUrl(user.getInstaUrl());
        stored.setPhone(user.getPhone());
        saveUser(stored);
    }

    /**
     * Signs the stored user out and opens the login dialog so the user can sign in again.
     *
     * @param activity The MainActivity that shows the login dialog
     */
    public void signInWithGoogle(Activity activity) {
        // Removes only the user key. The cast below throws ClassCastException unless the activity
        // is a MainActivity.
        editor.remove(KEY_USER);
        editor.commit();
        ((MainActivity) activity).showLoginDialog();
    }
}
