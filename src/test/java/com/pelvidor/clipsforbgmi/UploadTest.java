/*
 * Tests VideoUploadActivity with a signed-in user against the stub server. The form is checked
 * field by field, and each missing field gives its own toast. A picked video is read through a
 * content Uri cursor; a video of 60000 ms or more is first cut to its first 59 seconds into the
 * Creators folder and shows the TRIM toast. After an upload the activity finishes and restarts
 * MainActivity, and the new video is read back from the server's feed and, in one case, from the
 * stored file itself.
 */
package com.pelvidor.clipsforbgmi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static com.pelvidor.clipsforbgmi.ProfileTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.pelvidor.clipsforbgmi.api.ApiClient;
import com.pelvidor.clipsforbgmi.model.UserProfile;
import com.pelvidor.clipsforbgmi.model.VideoItem;
import com.pelvidor.clipsforbgmi.util.UserPrefs;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** Upload a video (VideoUploadActivity). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Whole text of the toast shown when the picked video is cut. ShadowToast.showedToast compares
     * whole texts, so the trailing space belongs to it.
     */
    static final String TRIM = "You can upload video Upto 60 seconds video ";

    @Before
    public void signIn() {
        StubServer.reset();
        UserProfile user = new UserProfile();
        user.setUserId("1003");
        new UserPrefs(RuntimeEnvironment.getApplication()).saveUser(user);
    }

    /**
     * A real MP4 of one-second samples (a timed-text track: isoparser cannot encode video). The
     * media framework has no decoder under Robolectric, so its duration and a frame are registered.
     */
    static File mp4(String name, int seconds) throws Exception {
        // One line per second. With seconds 61 the samples run from 0–1000 ms up to 60000–61000
        // ms, so the file lasts 61 s.
        TextTrackImpl track = new TextTrackImpl();
        for (int i = 0; i < seconds; i++) {
            track.getSubs().add(new TextTrackImpl.Line(i * 1000L, (i + 1) * 1000L, "s" + i));
        }
        Movie movie = new Movie();
        movie.addTrack(track);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    static void media(String path, int ms) {
        // Metadata is registered under both the plain path and its file Uri, so a lookup by either
        // one finds it.
        for (String key : new String[]{path, Uri.fromFile(new File(path)).toString()}) {
            addMetadata(key, METADATA_KEY_DURATION, "" + ms);
            addMetadata(key, METADATA_KEY_VIDEO_WIDTH, "64");
            addMetadata(key, METADATA_KEY_VIDEO_HEIGHT, "64");
            // Frame times are in microseconds, so ms * 500 puts the frame at half the duration:
            // 61000 ms gives 30,500,000 µs, which is 30.5 s.
            addFrame(key, ms * 500L, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        }
        // The media player is given the same duration, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File(path))), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** Where the trim writes its cut. */
    static String cut() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/" + AppConstants.folderName + "/Creators/Creatorscut.mp4";
    }

    static VideoUploadActivity open() throws Exception {
        VideoUploadActivity a = Robolectric.buildActivity(VideoUploadActivity.class).setup().get();
        MaterialSpinner spinner = a.findViewById(R.id.spinner);
        // Waits until the activity holds 8 entries and the language spinner holds 4, so both
        // server lists have loaded before the form is used.
        await(() -> a.items.size() == 8 && spinner.getItems() != null && spinner.getItems().size() == 4);
        return a;
    }

    /** Picks the file as a gallery answers: a content Uri whose DATA column is its path. */
    static void pick(VideoUploadActivity a, File file, int ms) {
        media(file.getPath(), ms);
        a.findViewById(R.id.uploadRLSelectVideo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("video/*", pick.intent.getType());
        // No real provider resolves this Uri; the shadow resolver answers it with the cursor
        // below.
        Uri uri = Uri.parse("content://gallery.example/video/7");
        shadowOf(a.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            // Only the "_data" column exists, at index 0, and it always yields the file's path;
            // moveToFirst reports a row so the activity reads it.
            @Override public int getColumnIndex(String column) { return column.equals("_data") ? 0 : -1; }
            @Override public String getString(int column) { return file.getPath(); }
            @Override public void close() { }
        });
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String click(Activity a) {
        a.findViewById(R.id.uploadBtnNewVideo).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Uploads and returns the newest video of the home feed (default.php type 0). */
    static VideoItem uploaded(VideoUploadActivity a) throws Exception {
        click(a);
        // The upload ends by finishing the activity, so this wait covers the request. MainActivity
        // must then be started with isFrom true.
        await(a::isFinishing);
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isFrom", false));
        // The first item on page 1 is the newest video, the one just uploaded.
        return ApiClient.getService().getVideosList(1, "device-1", "0", "").execute().body().get(0);
    }

    @Test
    public void checksCategoriesLanguageTrimAndUpload() throws Exception {
        // the category picker, tapped before the categories arrive, opens nothing
        VideoUploadActivity early = Robolectric.buildActivity(VideoUploadActivity.class).create().get();
        early.findViewById(R.id.selectcategory).performClick();
        assertNull(early.getSupportFragmentManager().findFragmentByTag("multiSelectDialog"));

        VideoUploadActivity a = open();
        // Validation goes in a fixed order. With nothing typed the generic message appears; with
        // title and hashtags filled, the category message; then music, and last the video.
        assertEquals("Please fill all details", click(a));
        type(a, R.id.uploadEdtVideoTitle, "Zone edge clutch");
        type(a, R.id.uploadEdtVideoHashtags, "#clutch #zone");
        assertEquals("Please select Game Category", click(a));

        a.findViewById(R.id.selectcategory).performClick();
        shadowOf(a.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("multiSelectDialog")).getDialog();
        ListView names = dialog.getListView();
        // Items 4 and 5 of the category list are chosen, and the label joins their names with a
        // comma and a space.
        names.performItemClick(null, 4, 4);
        names.performItemClick(null, 5, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Clutch, Funny", ((TextView) a.findViewById(R.id.textViewCat)).getText().toString());
        assertEquals("Enter Game Music Name", click(a));
        type(a, R.id.uploadEdtVideoMusic, "Faded");

        MaterialSpinner spinner = a.findViewById(R.id.spinner);
        spinner.getListView().performItemClick(null, 0, 0);
        assertEquals("BGMI", spinner.getText().toString());
        assertEquals("Please select Video", click(a));

        // a 61 s video is cut to its first 59 s before the upload
        pick(a, mp4("clip.mp4", 61), 61000);
        media(cut(), 59000);
        VideoItem video = uploaded(a);
        assertTrue(ShadowToast.showedToast(TRIM));
        // The new video gets id 19 and carries every typed field, the chosen language and
        // categories, and a thumbnail named after the cut.
        assertEquals(19, video.getVideoId());
        assertEquals("Zone edge clutch", video.getTitle());
        assertEquals("#clutch #zone", video.getTags());
        assertEquals("Faded", video.getMusic());
        assertEquals("BGMI", video.getLanguage());
        assertEquals("Clutch, Funny", video.catName);
        assertTrue(video.getThumbImage().endsWith("-Creatorscut.jpg"));

        // the server got the cut: 59 s
        String name = video.getVideoUrl().substring(video.getVideoUrl().lastIndexOf('/') + 1);
        // The stored file is parsed back. Track duration divided by timescale gives whole seconds,
        // 59, so the cut itself reached the server.
        Track track = MovieCreator.build(StubServer.start().storageDir() + "/NewUploads/videos/" + name).getTracks().get(0);
        assertEquals(59, track.getDuration() / track.getTrackMetaData().getTimescale());

        // The same video heads the signed-in user's own list.
        assertEquals(19, ApiClient.getService().getMyVideos(1, "1003", "my-videos", "x").execute().body().get(0).getVideoId());
    }

    @Test
    public void sixtySecondLimit() throws Exception {
        // 59999 ms is uploaded as picked, in the default language PUBG
        File clip = mp4("short.mp4", 3);
        VideoUploadActivity a = filled();
        pick(a, clip, 59999);
        VideoItem video = uploaded(a);
        assertFalse(ShadowToast.showedToast(TRIM));
        assertTrue(video.getVideoUrl().endsWith("-short.mp4"));
        // filled never touches the spinner, so the default language PUBG is sent.
        assertEquals("PUBG", video.getLanguage());

        // exactly 60000 ms is already cut
        media(cut(), 3000);
        VideoUploadActivity b = filled();
        pick(b, clip, 60000);
        video = uploaded(b);
        assertTrue(ShadowToast.showedToast(TRIM));
        assertTrue(video.getVideoUrl().endsWith("-Creatorscut.mp4"));
    }

    static VideoUploadActivity filled() throws Exception {
        VideoUploadActivity a = open();
        type(a, R.id.uploadEdtVideoTitle, "t");
        type(a, R.id.uploadEdtVideoHashtags, "#t");
        type(a, R.id.uploadEdtVideoMusic, "m");
        ((TextView) a.findViewById(R.id.textViewCat)).setText("Funny");
        return a;
    }
}
