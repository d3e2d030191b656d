package com.pelvidor.clipsforbgmi;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.pelvidor.clipsforbgmi.mvmaker.activity.MVSearchActivity;
import com.google.android.exoplayer2.upstream.g0.s;
import com.google.android.exoplayer2.upstream.g0.t;
import com.onesignal.a1;
import com.onesignal.t1;
import com.onesignal.v0;
import com.onesignal.w0;
import com.onesignal.z0;

import d.b.a_2;

import java.io.File;

import org.json.JSONObject;

public class MyApplication extends Application {

    public static t cache;
    /**
     * 90 * 1024 * 1024 = 94,371,840, which still fits in an int before it is widened to long.
     */
    public static Long cacheSize = (long) (90 * 1024 *1024);
    public static s evictor = null;

    public static d.f.b.a.d1.c_2 databaseProvider = null;

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory. The walk stops at the first failure. A null or missing path returns false.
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

        a_2.a(getApplicationContext());

        AudienceNetworkAds.initialize(getApplicationContext());
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

        t1.p builder = t1.p1(this);
        builder.d(new NotificationReceivedHandler());
        builder.c(new NotificationOpenedHandler());
        builder.a(t1.b0.Notification);
        builder.e(true);
        builder.b();


        // Created only once and shared through static fields.
        if (evictor == null) {
            evictor = new s(cacheSize);
        }

        if (databaseProvider == null) {
            databaseProvider = new d.f.b.a.d1.c_2(this);
        }

        if (cache == null) {
            cache = new t(getCacheDir(), evictor, databaseProvider);
            // This check runs once, right after the cache is opened on getCacheDir(); reaching
            // 400207768 deletes the whole cache directory, including the directory itself.
            if (cache.f() >= 400207768L) {
                clearCache();
            }
            String message = "onCreate: " + cache.f();
        }
    }

    private class NotificationReceivedHandler implements t1.a0 {

        @Override
        public void a(v0 notificationReceivedEvent) {

            a1 notification = notificationReceivedEvent.a;
            JSONObject data = notification.e;

            String message = "NotificationID received: " + notification.a;

            if (data != null) {
                String customKey = data.optString("customkey", null);
                if (customKey != null) {
                    String s = "customkey set with value: " + customKey;
                }
            }
        }
    }

    private class NotificationOpenedHandler implements t1.z {

        @Override
        public void a(z0 result) {

            w0.a_2 action = result.b.a;
            a1 notification = result.a.a;

            String launchURL = notification.f;
            JSONObject data = notification.e;

            // The URL only has to contain "http" somewhere. It is opened with ACTION_VIEW and a
            // text/plain type.
            if (launchURL != null && !launchURL.isEmpty() && launchURL.contains("http")) {
                Intent open = new Intent(Intent.ACTION_VIEW);
                open.setDataAndType(Uri.parse(launchURL), "text/plain");
                // Started from the application context, so a new task is required
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(open);
            } else {
                // With no launch URL and no data payload, opening the notification does nothing.
                if (data == null) {
                    return;
                }
                // A missing key yields "" here, so the main screen with "recent" is the fallback.
                String catName = data.optString("catName");
                if (catName != null && !catName.isEmpty() && !catName.equals("")) {
                    Intent intent = new Intent(MyApplication.this.getApplicationContext(), MVSearchActivity.class);
                    intent.putExtra("tag_search", catName);
                    // setFlags replaces any existing flags and addFlags then extends them.
                    // CLEAR_TASK only takes effect together with NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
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
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        }
    }
}
