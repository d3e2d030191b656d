/*
 * Tests ProfileUpdateActivity against the stub server: picking an image, running the crop screen
 * it launches, and uploading a new name, bio and photo. Each test starts from a saved user that
 * has only an id and an email, and open supplies the name, bio and phone as intent extras.
 * pickAndCrop delivers both activity results by hand. First it returns a file URI for a generated
 * JPEG to the picker request. Then it runs the real CropImageActivity on the crop intent and
 * passes that activity's result code and intent back. A shadow of ImageDecoder decodes file
 * descriptors as streams, so showing the picked image works.
 */
package com.pelvidor.clipsforbgmi;

import static com.pelvidor.clipsforbgmi.ProfileTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.ImageDecoder;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.pelvidor.clipsforbgmi.api.ApiClient;
import com.pelvidor.clipsforbgmi.model.UserProfile;
import com.pelvidor.clipsforbgmi.util.UserPrefs;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Edit profile (ProfileUpdateActivity: pick, crop, upload). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditProfileTest.FileImageDecoder.class)
public class EditProfileTest {

    /** Robolectric 4.18.1 lacks SDK 35's ImageDecoder.nCreate(fd, ...): setImageURI(file) decodes a stream. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Wraps the descriptor in a FileInputStream with a 4096-byte buffer and sends it down the
         * shadow's stream path.
         */
        @Implementation
        protected static ImageDecoder createFromAssetFileDescriptor(AssetFileDescriptor afd, boolean animated,
                ImageDecoder.Source source) {
            return ImageDecoder_nCreateInputStream(new FileInputStream(afd.getFileDescriptor()), new byte[4096], source);
        }
    }

    /**
     * Shared by the set-up and by the checks on what the activity saved.
     */
    private UserPrefs prefs;

    @Before
    public void signIn() {
        // Reset before each test, so every test starts from the server's reset state.
        StubServer.reset();
        prefs = new UserPrefs(RuntimeEnvironment.getApplication());
        UserProfile user = new UserProfile();
        user.setUserId("1002");
        user.setEmail("sneha@mail.example");
        // saveUser commits at once, so the activity sees this user as soon as it is created.
        prefs.saveUser(user);
    }

    static ProfileUpdateActivity open(String name) {
        Intent intent = new Intent().putExtra("name", name).putExtra("bio", "Sniper main").putExtra("phone", "9000000002");
        return Robolectric.buildActivity(ProfileUpdateActivity.class, intent).setup().get();
    }

    /** Picks a 40x30 JPEG and runs the crop screen the app starts; returns the crop result code. */
    static int pickAndCrop(ProfileUpdateActivity a) throws Exception {
        File jpeg = new File(a.getCacheDir(), "picked.jpg");
        // ImageIO writes a real 40x30 JPEG, which gives the cropper an image it can decode.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        a.findViewById(R.id.user_profile).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        // The picker's result is answered on the intent the activity started, with the JPEG as a
        // file URI.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // The crop screen is expected to be started with request code 203.
        assertEquals(203, crop.requestCode);
        // setup runs the cropper on the crop intent; its result code and intent are then given to
        // the profile screen as if it had finished.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        int code = shadowOf(cropper).getResultCode();
        shadowOf(a).receiveResult(crop.intent, code, shadowOf(cropper).getResultIntent());
        return code;
    }

    static UserProfile serverProfile(String id) throws Exception {
        // Reads the profile back through the app's own API service and takes the first entry of
        // the returned list.
        return ApiClient.getService().getProfile(id, "profile").execute().body().get(0);
    }

    @Test
    public void pickCropAndUpload() throws Exception {
        ProfileUpdateActivity a = open("Sneha Plays");
        // the harmless mistake: no new photo yet
        a.findViewById(R.id.submitUpdate).performClick();
        assertEquals("Please select Profile Photo", ShadowToast.getTextOfLatestToast());

        assertEquals(Activity.RESULT_OK, pickAndCrop(a));
        ((EditText) a.findViewById(R.id.editTextName)).setText("Sneha Pro");
        ((EditText) a.findViewById(R.id.editTextBio)).setText("Sniper queen");
        a.findViewById(R.id.submitUpdate).performClick();
        // The test waits until the activity is finishing before it reads the results.
        await(a::isFinishing);

        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isFrom", false));
        // The saved user keeps the id and email from set-up and takes the new name and bio, plus
        // the phone from the intent, which matches the fields UserPrefs.updateUser copies.
        UserProfile stored = prefs.loadUser();
        assertEquals("1002", stored.getUserId());
        assertEquals("sneha@mail.example", stored.getEmail());
        assertEquals("Sneha Pro", stored.getUserName());
        assertEquals("Sniper queen", stored.getBio());
        assertEquals("9000000002", stored.getPhone());

        UserProfile server = serverProfile("1002");
        assertEquals("Sneha Pro", server.getUserName());
        assertEquals("Sniper queen", server.getBio());
        // the stored picture URL serves the uploaded JPEG
        HttpURLConnection picture = (HttpURLConnection) new URL(stored.getProfile()).openConnection();
        assertEquals(200, picture.getResponseCode());
        assertEquals("image/jpeg", picture.getContentType());
        // The server reports a picture name, and the saved profile holds a full URL that ends with
        // it.
        assertTrue(stored.getProfile().endsWith("/" + server.getProfile()));
    }

    @Test
    public void checksAndFailedUpload() throws Exception {
        // the Name field emptied, with a new photo: nothing is uploaded
        ProfileUpdateActivity emptied = open("Sneha Plays");
        pickAndCrop(emptied);
        ((EditText) emptied.findViewById(R.id.editTextName)).setText("");
        // Only the name check can fail here, because a photo was cropped.
        emptied.findViewById(R.id.submitUpdate).performClick();
        assertEquals("Please Enter Name", ShadowToast.getTextOfLatestToast());

        // the server does not know the stored id: an error and no restart
        ProfileUpdateActivity a = open("Sneha Plays");
        // Saved after the screen was opened, this unknown id is the one the submit is expected to
        // use.
        UserProfile ghost = new UserProfile();
        ghost.setUserId("9999");
        prefs.saveUser(ghost);
        pickAndCrop(a);
        a.findViewById(R.id.submitUpdate).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error Occured : "));
        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.submitUpdate).isEnabled()); // ready for another try
        // The failed upload leaves the saved user as it was, and the server's record for id 1002
        // keeps its old name and bio.
        assertEquals("9999", prefs.loadUser().getUserId());
        assertEquals("Sniper main", serverProfile("1002").getBio());
        assertEquals("Sneha Plays", serverProfile("1002").getUserName());
        // The earlier screen whose name check failed must still be open.
        assertFalse(emptied.isFinishing());
    }
}
