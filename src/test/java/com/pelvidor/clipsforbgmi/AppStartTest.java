/*
 * Checks MyApplication's start-up work under Robolectric: the home feed and media cache after
 * launch, the cache-size check in onCreate, the recursive delete helper, and the OneSignal
 * notification-opened handler. The cache test builds a SimpleCache holding one span of a chosen
 * size in the app's cache directory, closes it, and reruns onCreate so the app's cache opens over
 * that content. The handler test takes the handler out of the OneSignal init builder by reflection
 * and feeds it hand-built open results, checking which screen each one launches.
 */
package com.pelvidor.clipsforbgmi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.*;
import com.onesignal.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsHomeFeed() throws Exception {
        // The stub server is started and reset before launch, so the feed's first request is
        // answered by it.
        StubServer.start();
        StubServer.reset();
        MainActivity activity = MainScreenTest.launch();
        RecyclerView feed = activity.getSupportFragmentManager().findFragmentByTag("1")
                .getView().findViewById(R.id.recyclerview);
        // Page 1 is expected to hold 10 videos.
        MainScreenTest.waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 10);
        assertNotNull(MyApplication.cache);
    }

    /** Adds a span of the given size to the app's cache directory, then runs onCreate again. */
    private static MyApplication restart(long size) throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // A SimpleCache folder can be held by only one instance at a time, so the app's cache is
        // released before the filler cache below opens the same directory.
        if (MyApplication.cache != null) MyApplication.cache.release();
        MyApplication.cache = null;
        MyApplication.databaseProvider = null;
        // With a Long.MAX_VALUE limit, this LRU evictor never removes spans for size.
        MyApplication.evictor = new LeastRecentlyUsedCacheEvictor(Long.MAX_VALUE);
        ExoDatabaseProvider db = new ExoDatabaseProvider(app);
        // NoOpCacheEvictor keeps the filler cache from evicting the span it writes.
        SimpleCache fill = new SimpleCache(app.getCacheDir(), new NoOpCacheEvictor(), db);
        // The span follows the cache's write order: lock the range, get a file, give it its length
        // without writing bytes, commit it with that length, then release the lock. The commit is
        // what records the span's size.
        CacheSpan hole = fill.startReadWrite("v" + size, 0, size);
        File file = fill.startFile("v" + size, 0, size);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
        fill.commitFile(file, size);
        fill.releaseHoleSpan(hole);
        // Releasing the filler cache and closing its database frees the folder for the cache
        // onCreate opens.
        fill.release();
        db.close();
        app.onCreate();
        return app;
    }

    @Test
    public void cacheIsClearedFrom400207768Bytes() throws Exception {
        try {
            // Example: 400207767 bytes is one below the count in the test's name, so onCreate
            // keeps the folder and the app's cache reports exactly that space.
            MyApplication app = restart(400207767L);
            File dir = app.getCacheDir();
            assertEquals(400207767L, MyApplication.cache.getCacheSpace());
            assertTrue(dir.isDirectory());
            // A one-byte span lifts the total to 400207768, after which onCreate is expected to
            // delete the whole cache directory.
            restart(1L);
            assertFalse(dir.exists());
        } finally {
            if (MyApplication.cache != null) MyApplication.cache.release();
            MyApplication.cache = null;
            MyApplication.evictor = null;
        }
    }

    @Test
    public void deleteRecursiveDeletesChildrenFirstAndStopsAtFailure() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        File root = new File(app.getFilesDir(), "r");
        new File(root, "a/b").mkdirs();
        new File(root, "a/b/f.txt").createNewFile();
        new File(root, "g.txt").createNewFile();
        // deleteRecursive is expected to return true once the tree is gone, and false for null or
        // for a path that no longer exists.
        assertTrue(app.deleteRecursive(root));
        assertFalse(root.exists());
        assertFalse(app.deleteRecursive(null));
        assertFalse(app.deleteRecursive(root));

        File parent = new File(app.getFilesDir(), "p");
        parent.mkdir();
        File kept = new File(parent, "x.txt");
        kept.createNewFile();
        // a dangling link is neither a file nor a directory, so deleting it fails
        Files.createSymbolicLink(new File(parent, "link").toPath(), new File(parent, "none").toPath());
        // The anonymous File fixes the order of list() so the link comes first. Its delete fails,
        // and deleteRecursive is expected to return false there, before x.txt is reached.
        File ordered = new File(parent.getPath()) {
            @Override
            public String[] list() {
                return new String[]{"link", "x.txt"};
            }
        };
        assertFalse(app.deleteRecursive(ordered));
        assertTrue(kept.exists());
    }

    /**
     * Builds an Opened result with a launch URL and optional extra data; the data is parsed as
     * JSON, and null leaves additionalData null.
     */
    private static OSNotificationOpenResult opened(String url, String data) throws Exception {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.launchURL = url;
        result.notification.payload.additionalData = data == null ? null : new JSONObject(data);
        return result;
    }

    @Test
    public void openedNotificationStartsItsScreen() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The handler is read from the builder's private mNotificationOpenedHandler field, where
        // the application's start-up is expected to have set it.
        Field field = OneSignal.Builder.class.getDeclaredField("mNotificationOpenedHandler");
        field.setAccessible(true);
        OneSignal.NotificationOpenedHandler handler =
                (OneSignal.NotificationOpenedHandler) field.get(OneSignal.getCurrentOrNewInitBuilder());

        // A launch URL with a scheme is expected to open as an ACTION_VIEW intent for that URL
        // with type text/plain.
        handler.notificationOpened(opened("https://videos.example/x", "{\"catName\":\"Funny\"}"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://videos.example/x", intent.getDataString());
        assertEquals("text/plain", intent.getType());

        // Without a scheme the URL is not opened; catName goes to MVSearchActivity as tag_search,
        // on a new and cleared task.
        handler.notificationOpened(opened("videos.example/x", "{\"catName\":\"Funny\"}"));
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(".mvmaker.activity.MVSearchActivity", intent.getComponent().getShortClassName());
        assertEquals("Funny", intent.getStringExtra("tag_search"));
        assertTrue(intent.getBooleanExtra("notify", false));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, intent.getFlags() & flags);

        // An empty catName, or none at all, is expected to fall back to MainActivity with recent
        // set.
        for (String data : new String[]{"{\"catName\":\"\"}", "{\"other\":1}"}) {
            handler.notificationOpened(opened(null, data));
            intent = shadowOf(app).getNextStartedActivity();
            assertEquals(".MainActivity", intent.getComponent().getShortClassName());
            assertTrue(intent.getBooleanExtra("recent", false));
            assertEquals(flags, intent.getFlags() & flags);
        }

        // An empty launch URL with no data is expected to start nothing.
        handler.notificationOpened(opened("", null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
