/*
 * Robolectric tests of another user's profile in ProfileActivity and of the signed-in user's
 * profile tab inside MainActivity, run against the stub server, which is reset before each test.
 * ProfileActivity is opened with the user id, name and picture URL as extras and then fills its
 * bio and video list from the server. For the tab, profileTab saves a signed-in user and sets the
 * device's ANDROID_ID. It then opens MainActivity on the tab tagged "4" and waits until both child
 * pages, My Videos and Liked Videos, have answered. page, list and answered look those child
 * fragments up by class.
 */
package com.pelvidor.clipsforbgmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.pelvidor.clipsforbgmi.api.ApiClient;
import com.pelvidor.clipsforbgmi.fragments.LikedVideosFragment;
import com.pelvidor.clipsforbgmi.fragments.MyVideosFragment;
import com.pelvidor.clipsforbgmi.model.UserProfile;
import com.pelvidor.clipsforbgmi.model.VideoItem;
import com.pelvidor.clipsforbgmi.util.UserPrefs;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Another user's profile (ProfileActivity); the My profile tab (ProfileFragment). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void reset() {
        StubServer.reset();
    }

    /**
     * The wait is 200 rounds of 50 ms with main-looper idling in between, about 10 seconds. If the
     * condition is still false, it fails with "timed out".
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static ProfileActivity open(String id, String name) {
        Intent intent = new Intent().putExtra("userId", id).putExtra("userName", name)
                .putExtra("userProfile", "http://api-server.example/tiktok/NewUploads/profile/" + id + ".jpg");
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().visible().get();
    }

    static String text(android.app.Activity a, int id) {
        // The decor view holds the whole window, so activities and fragment views share one
        // lookup. A view that is not a TextView throws ClassCastException.
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void otherUserShowsProfileAndVideos() throws Exception {
        ProfileActivity a = open("1001", "Ravi Gamer");
        RecyclerView list = a.findViewById(R.id.recyclerview);
        // The list and the bio arrive separately, so the test waits for both before asserting.
        await(() -> list.getAdapter() != null && text(a, R.id.user_bio).length() > 0);
        assertEquals("Ravi Gamer", text(a, R.id.user_name));
        assertEquals("Ravi Gamer", text(a, R.id.user_nameText));
        assertEquals("Clutch king of Erangel", text(a, R.id.user_bio));
        assertEquals(6, list.getAdapter().getItemCount());

        // a tap opens the player with the whole list, newest first, from that position
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 2);
        holder.itemView.performClick();
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), player.getComponent().getClassName());
        // The player receives the tapped position and all six videos. The first is the newest, and
        // the last still belongs to user 1001.
        assertEquals(2, player.getIntExtra("position", -1));
        @SuppressWarnings("unchecked")
        List<VideoItem> videos = (List<VideoItem>) player.getSerializableExtra("mdata");
        assertEquals(6, videos.size());
        assertEquals("BGMI new map first look", videos.get(0).getTitle());
        assertEquals("1001", videos.get(5).getUserId());
    }

    @Test
    public void otherUserBlankFieldsAndUnknownId() throws Exception {
        // no bio -> "No Bios"; no insta link -> hidden
        ProfileActivity arjun = open("1003", "Arjun FF");
        await(() -> text(arjun, R.id.user_bio).length() > 0);
        assertEquals("No Bios", text(arjun, R.id.user_bio));
        ProfileActivity sneha = open("1002", "Sneha Plays");
        await(() -> text(sneha, R.id.user_bio).length() > 0);
        assertEquals(View.GONE, sneha.findViewById(R.id.user_insta).getVisibility());

        // an unknown id (profile 404) and no name: the app name, no bio, "No Videos Found."
        ProfileActivity unknown = open("9999", null);
        View none = unknown.findViewById(R.id.tv_NoResult);
        // The empty message can appear before the profile answer has been handled. The short sleep
        // and idle that follow let that answer land before the name and bio are checked.
        await(() -> none.getVisibility() == View.VISIBLE);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // With no name extra and no profile on the server, the app name is shown instead.
        assertEquals(unknown.getString(R.string.app_name), text(unknown, R.id.user_nameText));
        assertEquals("", text(unknown, R.id.user_bio));
        assertEquals("No Videos Found.", ((TextView) none).getText().toString());
        assertEquals(0, ((RecyclerView) unknown.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    /** Signs in the user on the device, opens the profile tab and waits for both lists. */
    static Fragment profileTab(String id, String bio, String link, String device) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device id is set per call: "device-1" has likes, while "device-9" has none, as the
        // blank test relies on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        UserProfile user = new UserProfile();
        user.setUserId(id);
        user.setUserName("Ravi Gamer");
        user.setBio(bio);
        user.setInstaUrl(link);
        user.setProfile("http://api-server.example/tiktok/NewUploads/profile/1001.jpg");
        new UserPrefs(app).saveUser(user);
        // isFrom set to true makes MainActivity open on the profile tab, which the wait below
        // requires to be visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("isFrom", true))
                .setup().visible().get();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("4");
        // Both child pages must have answered, so the later assertions never read a list still
        // loading.
        await(() -> tab.isVisible() && answered(tab, MyVideosFragment.class) && answered(tab, LikedVideosFragment.class));
        return tab;
    }

    /** The page has its first answer: a list, or the empty message. */
    static boolean answered(Fragment tab, Class<?> type) {
        View page = page(tab, type);
        // A page counts as answered once its adapter is set or its empty message is visible. A
        // page whose view does not exist yet counts as not answered.
        return page != null && (list(tab, type) != null || page.findViewById(R.id.tv_NoResult).getVisibility() == View.VISIBLE);
    }

    /** The tab's page of that type. */
    static View page(Fragment tab, Class<?> type) {
        // Child fragments are matched by class. Only those that already have a view count, and
        // null is returned when none match.
        for (Fragment f : tab.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    /** The page's list once it has loaded. */
    static RecyclerView.Adapter<?> list(Fragment tab, Class<?> type) {
        View page = page(tab, type);
        // The adapter is null until the page's data has arrived.
        return page == null ? null : ((RecyclerView) page.findViewById(R.id.recyclerview)).getAdapter();
    }

    @Test
    public void myProfileTabShowsStoredUserTheirVideosAndLikes() throws Exception {
        Fragment tab = profileTab("1001", "Clutch king of Erangel", "instagram.com/ravi.gamer", "device-1");
        View v = tab.getView();
        assertEquals("Ravi Gamer", text(v, R.id.user_name));
        assertEquals("Clutch king of Erangel", text(v, R.id.user_bio));
        assertEquals("instagram.com/ravi.gamer", text(v, R.id.user_insta));
        ViewPager pager = v.findViewById(R.id.viewpager);
        assertEquals("My Videos", pager.getAdapter().getPageTitle(0));
        assertEquals("Liked Videos", pager.getAdapter().getPageTitle(1));
        // User 1001 has six videos, and device-1 has four liked videos.
        assertEquals(6, list(tab, MyVideosFragment.class).getItemCount());
        assertEquals(4, list(tab, LikedVideosFragment.class).getItemCount());

        v.findViewById(R.id.editProfile).performClick();
        // Edit Profile must start ProfileUpdateActivity carrying the stored name, bio, link and
        // picture as extras.
        Intent edit = shadowOf(tab.requireActivity()).getNextStartedActivity();
        assertEquals(ProfileUpdateActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Ravi Gamer", edit.getStringExtra("name"));
        assertEquals("Clutch king of Erangel", edit.getStringExtra("bio"));
        assertEquals("instagram.com/ravi.gamer", edit.getStringExtra("link"));
        assertEquals("http://api-server.example/tiktok/NewUploads/profile/1001.jpg", edit.getStringExtra("profile"));
    }

    @Test
    public void myProfileTabBlankNoVideosNoLikes() throws Exception {
        // a user the server does not know yet, on a device without likes
        Fragment tab = profileTab("2000", " ", null, "device-9");
        View v = tab.getView();
        assertEquals("No Bios", text(v, R.id.user_bio));
        assertEquals(View.GONE, v.findViewById(R.id.user_insta).getVisibility());
        assertEquals(0, list(tab, MyVideosFragment.class).getItemCount());
        View liked = page(tab, LikedVideosFragment.class);
        assertEquals(View.VISIBLE, page(tab, MyVideosFragment.class).findViewById(R.id.tv_NoResult).getVisibility());
        assertEquals(View.VISIBLE, liked.findViewById(R.id.tv_NoResult).getVisibility());
        // The expected text contains two spaces, so it must match exactly.
        assertEquals("Video you like  will appear here.", text(liked, R.id.tv_NoResult));
    }

    @Test
    public void myProfileTabServerErrorStopsTheSpinner() throws Exception {
        // Every server call now fails, so the liked page must still stop its spinner and show the
        // empty message.
        ApiClient.service = FeedsTest.broken();
        try {
            View liked = page(profileTab("1001", "Clutch king of Erangel", null, "device-1"), LikedVideosFragment.class);
            assertEquals(View.VISIBLE, liked.findViewById(R.id.tv_NoResult).getVisibility());
            assertFalse(((SwipeRefreshLayout) liked.findViewById(R.id.swiperefresh)).isRefreshing());
        } finally {
            // The finally block restores the service even when an assertion fails, so later tests
            // do not get the failing service.
            ApiClient.service = null;
        }
    }
}
