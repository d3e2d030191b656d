/*
 * Tests Google sign-in from the user tab of MainActivity, with the account result delivered to the
 * activity by hand. On success, the photo at the account's photo URL is downloaded and uploaded to
 * the server, and the user is saved with the uploaded URL before MainActivity restarts. A
 * cancelled result, or a photo that cannot be downloaded, stores nothing.
 */
package com.pelvidor.clipsforbgmi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvidor.clipsforbgmi.model.UserProfile;
import com.pelvidor.clipsforbgmi.util.UserPrefs;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Selecting the user tab shows a dialog whose login button starts the sign-in activity for a
     * result with request code 12. The returned request is what receiveResult answers.
     */
    private static ShadowActivity.IntentForResult tapLogin(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.user);
        ShadowDialog.getLatestDialog().findViewById(R.id.loginBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(12, request.requestCode);
        return request;
    }

    @Test
    public void googleAccountIsDownloadedUploadedAndStored() throws Exception {
        // The account's photo URL points at this file, so the download during sign-in finds these
        // bytes.
        Path storage = StubServer.start().storageDir().resolve("NewUploads/profile");
        StubServer.reset();
        byte[] photo = {1, 2, 3, 4, 5};
        Files.createDirectories(storage);
        Files.write(storage.resolve("g.jpg"), photo);
        MainActivity activity = MainScreenTest.launch();
        ShadowActivity.IntentForResult request = tapLogin(activity);

        // The JSON gives the account an id, email, display name, photo URL and a far-off expiry;
        // the stored user is checked against these below.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"2001\",\"email\":\"new@mail.example\","
                + "\"displayName\":\"New Player\",\"photoUrl\":\"" + StubServer.PROFILE_BASE
                + "NewUploads/profile/g.jpg\",\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"x\","
                + "\"grantedScopes\":[]}");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        // The save completes asynchronously, so the test waits for its toast before reading the
        // stored user.
        MainScreenTest.waitFor(() -> "Profile saved".equals(ShadowToast.getTextOfLatestToast()));

        UserProfile user = new UserPrefs(activity).loadUser();
        assertEquals("2001", user.getUserId());
        assertEquals("new@mail.example", user.getEmail());
        assertEquals("New Player", user.getUserName());
        // The stored URL's last segment names the uploaded copy. Its bytes equal the photo, which
        // shows the photo went through both the download and the upload.
        String name = user.getProfile().substring(user.getProfile().lastIndexOf('/') + 1);
        assertTrue(user.getProfile().startsWith(StubServer.PROFILE_BASE + "NewUploads/profile/"));
        assertArrayEquals(photo, Files.readAllBytes(storage.resolve(name)));
        // On success the activity finishes and MainActivity is started again.
        assertTrue(activity.isFinishing());
        assertEquals("MainActivity", MainScreenTest.started(activity));
    }

    @Test
    public void cancelledSignInStoresNothing() throws Exception {
        StubServer.start();
        MainActivity activity = MainScreenTest.launch();
        ShadowActivity.IntentForResult request = tapLogin(activity);
        // A cancelled result shows an error toast and leaves the user signed out.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(new UserPrefs(activity).isSignedIn());

        // the account's photo is not on the server: an error, and nothing is stored or uploaded
        MainActivity second = MainScreenTest.launch();
        request = tapLogin(second);
        shadowOf(second).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.zaa("{\"id\":\"2002\",\"photoUrl\":\"" + StubServer.PROFILE_BASE
                        + "NewUploads/profile/none.jpg\",\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"x\","
                        + "\"grantedScopes\":[]}")));
        // Only the start of the toast text is fixed. String.valueOf turns a missing toast into
        // "null", so the check fails instead of throwing.
        MainScreenTest.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Download error: "));
        assertFalse(new UserPrefs(second).isSignedIn());
        // Unlike the success case, the activity does not finish.
        assertFalse(second.isFinishing());
    }
}
