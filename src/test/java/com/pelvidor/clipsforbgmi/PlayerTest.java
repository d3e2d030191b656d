/*
 * Robolectric test of VideoListActivity, the swipeable player, and its download action, run
 * against the stub server. A video is first uploaded with upload, which posts a multipart form, so
 * that it becomes the newest item in the list the activity is opened with. The playing, shown and
 * download helpers read the player's private field, find the page on screen and wait for the
 * download toast. waitFor and idle come from the static import of FeedsTest.
 */
package com.pelvidor.clipsforbgmi;

import static com.pelvidor.clipsforbgmi.FeedsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.Player;
import com.pelvidor.clipsforbgmi.api.ApiClient;
import com.pelvidor.clipsforbgmi.model.VideoItem;
import com.pelvidor.clipsforbgmi.mvmaker.activity.AlbumActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The player (VideoListActivity) and its DownloadTask. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The player field is private, so reflection is used to read it. The current media item's URI
     * is the URL being played, and a missing item throws.
     */
    static String playing(VideoListActivity a) throws Exception {
        Field f = VideoListActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        return ((Player) f.get(a)).getCurrentMediaItem().playbackProperties.uri.toString();
    }

    /** The page on screen. */
    static View shown(ViewPager vp) {
        // The ViewPager scrolls its pages sideways. The visible page is the child whose left edge
        // equals scrollX: with pages w pixels wide, item 1 has left w while scrollX is w.
        for (int i = 0; i < vp.getChildCount(); i++) {
            if (vp.getChildAt(i).getLeft() == vp.getScrollX()) return vp.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    static void download(View page, String outcome) throws Exception {
        page.findViewById(R.id.download).performClick();
        // "Downloading..." must be the toast shown immediately. The outcome toast, success or
        // failure, is then awaited.
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        waitFor(() -> outcome.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A new PUBG video of user 1001, stored on the server like the app's upload. */
    static void upload(String title, String category, byte[] clip) throws Exception {
        // The form carries user id 1001, language PUBG, title, category and the clip as a
        // video/mp4 part. The response is closed without being checked.
        new OkHttpClient().newCall(new Request.Builder().url("http://videos.example/tiktok/uploadData.php")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("id", "1001").addFormDataPart("lang", "PUBG").addFormDataPart("title", title)
                        .addFormDataPart("cat", category)
                        .addFormDataPart("video", "clip.mp4", RequestBody.create(MediaType.parse("video/mp4"), clip))
                        .build()).build()).execute().close();
    }

    @Test
    public void showsTheTappedVideoPagesOpensTheUploaderAndDownloads() throws Exception {
        StubServer.start();
        StubServer.reset();
        byte[] clip = "a short clip".getBytes();
        upload("new", "Clutch", clip);
        // Page 1 of PUBG videos is fetched through the app's own API service. The new upload is
        // expected first because the list is newest first.
        ArrayList<VideoItem> list = new ArrayList<>(ApiClient.getService().getVideosList(1, "d", "0", "PUBG").execute().body());
        assertEquals("new", list.get(0).getTitle());

        // position 1 opens the second item, a seed video from user 1003, rather than the new
        // upload.
        ActivityController<VideoListActivity> c = Robolectric.buildActivity(VideoListActivity.class,
                new Intent().putExtra("position", 1).putExtra("mdata", list)).setup().visible();
        VideoListActivity a = c.get();
        ViewPager vp = a.findViewById(R.id.video_pager);
        idle();
        assertEquals(1, vp.getCurrentItem());
        assertEquals(list.get(1).getVideoUrl(), playing(a));
        View page = shown(vp);
        assertEquals("Arjun FF", ((TextView) page.findViewById(R.id.user_name)).getText().toString());

        page.findViewById(R.id.user_layout).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("1003", profile.getStringExtra("userId"));
        assertEquals("Arjun FF", profile.getStringExtra("userName"));
        // The uploader's profile picture URL is built from the server's profile base and the user
        // id.
        assertEquals(StubServer.PROFILE_BASE + "NewUploads/profile/1003.jpg", profile.getStringExtra("userProfile"));

        // a seed video: saved, and listed by the album that the options menu's Downloads opens
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppConstants.folderName);
        download(page, "Video saved");
        // Exactly one file is expected after the first download. Its bytes must equal the server's
        // seed media file.
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".mp4"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/media/video.mp4")), Files.readAllBytes(saved[0].toPath()));
        // With isFrom set to true, AlbumActivity lists the saved folder and finds the one file.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("isFrom", true)).setup().get();
        assertEquals(1, ((RecyclerView) album.findViewById(R.id.video_list)).getAdapter().getItemCount());

        // the uploaded video, its file gone from the server: HTTP 404, nothing more saved
        vp.setCurrentItem(0, false);
        idle();
        assertEquals(list.get(0).getVideoUrl(), playing(a));
        String url = list.get(0).getVideoUrl();
        // The part of the URL from "NewUploads/" on is the file's path inside the server's storage
        // dir. For example, ".../tiktok/NewUploads/x.mp4" gives "NewUploads/x.mp4". Deleting that
        // file makes the download get HTTP 404.
        Files.delete(StubServer.start().storageDir().resolve(url.substring(url.indexOf("NewUploads/"))));
        download(shown(vp), "Download failed");
        // The failed download must leave no file behind, so the folder still holds one.
        assertEquals(1, folder.list().length);
        // The activity is run through pause, stop and destroy before the test ends.
        c.pause().stop().destroy();
    }
}
