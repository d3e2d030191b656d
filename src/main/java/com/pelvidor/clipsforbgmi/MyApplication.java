/*
 * Sets up process-wide services when the app starts: networking, the ad SDK, push notifications
 * with receive and open handlers, and an ExoPlayer media cache in the app's cache directory. The
 * cache, its least-recently-used evictor and its database provider are public static fields. Each
 * is built at most once per process, in dependency order: the evictor and provider first, then the
 * cache that takes both. A tapped notification opens its launch URL, or a search screen for its
 * catName, or the main screen.
 */
package com.pelvidor.clipsforbgmi;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.pelvidor.clipsforbgmi.mvmaker.activity.MVSearchActivity;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;

import com.androidnetworking.AndroidNetworking;

import java.io.File;

import org.json.JSONObject;

public class MyApplication extends Application {

    public static SimpleCache cache;
    /**
     * 90 * 1024 * 1024 = 94,371,840 bytes; the product is computed as an int, which it fits,
     * before the cast to long.
     */
    public static Long cacheSize = (long) (90 * 1024 *1024);
    public static LeastRecentlyUsedCacheEvictor evictor = null;

    public static ExoDatabaseProvider databaseProvider = null;

    /**
     * Deletes depth-first, children before their directory, because File.delete only removes empty
     * directories. It returns false at the first failed child, leaving later siblings in place,
     * and also for null or a path that is neither file nor directory.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        }
        if (fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        }
        return false;
    }

    /**
     * Exceptions during deletion are only printed, so a failed wipe never aborts onCreate; the GC
     * calls afterwards only request collection.
     */
    public void clearCache() {
        try {
            deleteRecursive(this.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AndroidNetworking.initialize(getApplicationContext());

        AudienceNetworkAds.initialize(getApplicationContext());
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.setNotificationReceivedHandler(new NotificationReceivedHandler());
        builder.setNotificationOpenedHandler(new NotificationOpenedHandler());
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.unsubscribeWhenNotificationsAreDisabled(true);
        builder.init();


        // The null checks keep a single instance per process; ExoPlayer allows only one
        // SimpleCache per directory at a time, so re-creating it would fail.
        if (evictor == null) {
            evictor = new LeastRecentlyUsedCacheEvictor(cacheSize);
        }

        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(this);
        }

        if (cache == null) {
            cache = new SimpleCache(getCacheDir(), evictor, databaseProvider);
            // When the newly opened cache already holds at least 400207768 bytes, the whole cache
            // directory is deleted.
            if (cache.getCacheSpace() >= 400207768L) {
                clearCache();
            }
        }
    }

    private class NotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

        @Override
        public void notificationReceived(OSNotification notificationReceivedEvent) {
        }
    }

    private class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {

            OSNotificationAction.ActionType action = result.action.type;
            OSNotificationPayload notification = result.notification.payload;

            String launchURL = notification.launchURL;
            JSONObject data = notification.additionalData;

            // The launch URL takes priority: a payload with both a URL and a catName opens only
            // the URL.
            if (launchURL != null && !launchURL.isEmpty() && launchURL.contains("http")) {
                Intent open = new Intent(Intent.ACTION_VIEW);
                open.setDataAndType(Uri.parse(launchURL), "text/plain");
                // Started from the application context, so a new task is required
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(open);
            } else {
                if (data == null) {
                    return;
                }
                // optString yields an empty string for a missing key, so a payload without catName
                // goes to the main-screen branch.
                String catName = data.optString("catName");
                if (catName != null && !catName.isEmpty() && !catName.equals("")) {
                    Intent intent = new Intent(MyApplication.this.getApplicationContext(), MVSearchActivity.class);
                    intent.putExtra("tag_search", catName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // CLEAR_TASK with NEW_TASK empties the existing task before the search screen
                    // starts, and NO_HISTORY drops it from the back stack once the user leaves.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("notify", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MyApplication.this.getApplicationContext(), MainActivity.class);
                    intent.putExtra("recent", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Unlike the search branch, the main screen is not marked NO_HISTORY, so it
                    // stays in the back stack; the "recent" extra is passed to it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        }
    }
}
