/*
 * Robolectric tests of MainActivity, run against a local stub server that is started and then
 * reset before every test. The tests cover the bottom tabs, the drawer and options menu, the
 * language dialog, a denied storage permission and a disabled account. They share four helpers:
 * waitFor polls a condition while running main-thread work, launch builds a fully set-up and
 * visible MainActivity, started reads and consumes the next launched intent as a short screen
 * name, and loginShown detects the login dialog. Shared state such as saved users and preferences
 * persists inside a test, so the order of steps within each test matters.
 */
package com.pelvidor.clipsforbgmi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.karumi.dexter.DexterActivity;
import com.pelvidor.clipsforbgmi.ads.PrefsHelper;
import com.pelvidor.clipsforbgmi.model.UserProfile;
import com.pelvidor.clipsforbgmi.util.UserPrefs;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void server() {
        StubServer.start();
        StubServer.reset();
    }

    /**
     * Gives up after 200 rounds of 50 ms, about 10 seconds of sleep. The condition is checked
     * before each sleep, so a condition that is already true returns at once. The final assert
     * fails the test if the condition never became true.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Sleeping gives background work time to finish, and idling then runs whatever that
            // work posted to the main thread, such as server answers reaching the UI.
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    static String started(Activity activity) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so repeated calls
        // walk through the launches in order. With nothing queued it returns null, and the next
        // line then throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The greedy regex strips everything up to the last dot, so
        // "com.pelvidor.clipsforbgmi.VideoUploadActivity" becomes "VideoUploadActivity". An
        // implicit intent has no component, so its action, such as Intent.ACTION_VIEW, is returned
        // instead.
        return intent.getComponent() != null ? intent.getComponent().getClassName().replaceAll(".*\\.", "")
                : intent.getAction();
    }

    static boolean loginShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The login dialog is recognised only by containing R.id.loginBtn. Any other showing
        // dialog counts as not shown.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.loginBtn) != null;
    }

    @Test
    public void tabsSwitchFragmentsAndTitles() {
        MainActivity activity = launch();
        BottomNavigationView tabs = activity.findViewById(R.id.bottomNavigation);
        // The ids, tags and titles are parallel arrays. Explore maps to fragment tag "2", Trending
        // to "3" and Home to "1". Tag "4" is the profile fragment and must stay hidden while these
        // three tabs are picked.
        int[] ids = {R.id.explore, R.id.trending, R.id.home};
        String[] tags = {"2", "3", "1"}, titles = {"Explore", "Trending", "Home"};
        for (int i = 0; i < 3; i++) {
            tabs.setSelectedItemId(ids[i]);
            ShadowLooper.idleMainLooper();
            // For each tab, exactly one of the four fragments may be visible: the one whose tag
            // matches the selected tab.
            for (String tag : new String[]{"1", "2", "3", "4"}) {
                assertEquals(tag.equals(tags[i]),
                        !activity.getSupportFragmentManager().findFragmentByTag(tag).isHidden());
            }
            assertEquals(titles[i], activity.getSupportActionBar().getTitle());
        }
        tabs.setSelectedItemId(R.id.trending);
        // From a non-home tab, back returns to Home instead of leaving the activity.
        activity.onBackPressed();
        assertEquals(R.id.home, tabs.getSelectedItemId());

        // While no user is saved, Upload and Profile only raise the login dialog. The assertion
        // that follows checks that the profile fragment stays hidden.
        tabs.setSelectedItemId(R.id.upload);
        assertTrue(loginShown());
        tabs.setSelectedItemId(R.id.user);
        assertTrue(loginShown());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("4").isHidden());

        // Saving a user signs them in, and the later selections behave differently because of it.
        // Trending is picked first, so Profile is selected anew rather than staying the current
        // item.
        new UserPrefs(activity).saveUser(user("1001"));
        tabs.setSelectedItemId(R.id.trending);
        tabs.setSelectedItemId(R.id.user);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("4").isHidden());
        assertEquals("My Profile", activity.getSupportActionBar().getTitle());
        tabs.setSelectedItemId(R.id.upload);
        // Once signed in, Upload opens VideoUploadActivity instead of the login dialog.
        assertEquals("VideoUploadActivity", started(activity));
    }

    static UserProfile user(String id) {
        UserProfile u = new UserProfile();
        u.setUserId(id);
        return u;
    }

    @Test
    public void drawerAndMenuItemsStartTheirScreens() {
        MainActivity activity = launch();
        int[] items = {R.id.ll_my_video_nav, R.id.saver, R.id.settings, R.id.ll_privacy_policy,
                R.id.ll_rate_app, R.id.ll_share_app};
        String[] screens = {"AlbumActivity", "WhatsappActivity", "SettingActivity", Intent.ACTION_VIEW,
                Intent.ACTION_VIEW, Intent.ACTION_CHOOSER};
        // Each click must start exactly one screen. started consumes it, so the next iteration
        // sees only its own launch. Privacy, rate and share are implicit intents, compared by
        // action.
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            assertEquals(screens[i], started(activity));
        }
        // After the drawer items have been used, the drawer must be closed.
        assertFalse(((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawerLayout))
                .isDrawerOpen(android.view.Gravity.START));

        int[] menu = {R.id.saver, R.id.download, R.id.mvmaker};
        String[] menuScreens = {"WhatsappActivity", "AlbumActivity", "MVMainActivity"};
        for (int i = 0; i < menu.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(menu[i]));
            // peekNextStartedActivity leaves the intent queued, so started can still consume it on
            // the next line. Of the three menu items, only Downloads passes isFrom as true.
            Intent intent = shadowOf(activity).peekNextStartedActivity();
            assertEquals(menuScreens[i], started(activity));
            assertEquals(menu[i] == R.id.download, intent.getBooleanExtra("isFrom", false));
        }
    }

    @Test
    public void languageDialogStoresTheChosenLanguage() throws Exception {
        MainActivity activity = launch();
        // The language is stored under the empty key and defaults to "PUBG".
        assertEquals("PUBG", PrefsHelper.getString(""));
        shadowOf(activity).clickMenuItem(R.id.language);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView grid = dialog.findViewById(R.id.recyclerview_language);
        // The adapter is filled asynchronously, so the test waits for it before reading the grid.
        waitFor(() -> grid.getAdapter() != null);
        // Two columns and four languages are expected.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        RecyclerView.Adapter adapter = grid.getAdapter();
        assertEquals(4, adapter.getItemCount());
        // Done closes the dialog without changing the stored language.
        dialog.findViewById(R.id.done).performClick();
        assertFalse(dialog.isShowing());
        shadowOf(activity).clickMenuItem(R.id.language);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 0);
        // Binds position 1 of the adapter kept from the first dialog and taps it. This stores
        // "BGMI", finishes the activity and starts a fresh MainActivity.
        adapter.bindViewHolder(holder, 1);
        holder.itemView.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("BGMI", PrefsHelper.getString(""));
        assertTrue(activity.isFinishing());
        assertEquals("MainActivity", started(activity));
        // A new launch keeps the chosen language, so the choice is persisted rather than held in
        // memory.
        launch();
        assertEquals("BGMI", PrefsHelper.getString(""));
    }

    @Test
    public void deniedStoragePermissionShowsSettingsDialog() throws Exception {
        // earlier launches left Dexter's request pending
        java.lang.reflect.Field dexter = com.karumi.dexter.Dexter.class.getDeclaredField("instance");
        // Clearing Dexter's static instance field lets this launch start a new permission request.
        dexter.setAccessible(true);
        dexter.set(null, null);
        MainActivity activity = launch();
        // Launching makes Dexter start DexterActivity. Its intent is taken from MainActivity's
        // queue and used to build that activity, so the permission request can be answered.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DexterActivity request = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        int denied = PackageManager.PERMISSION_DENIED;
        // Both grant results are PERMISSION_DENIED.
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, denied});
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_msg),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens this app's details page in system settings, addressed by a
        // "package:" URI.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void disabledAccountIsSignedOutAfterOneSecond() throws Exception {
        // The user is saved before launch, so the account check runs at start-up. The stub server
        // answers for id "1004" with the disabled toast.
        new UserPrefs(RuntimeEnvironment.getApplication()).saveUser(user("1004"));
        MainActivity activity = launch();
        waitFor(() -> "Your Account got Disabled".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loginShown());
        // The login dialog is expected only after one second of main-looper time. Idling for that
        // second advances the clock enough to run the delayed sign-out.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(loginShown());
        assertFalse(new UserPrefs(activity).isSignedIn());
    }
}
