package com.pelvidor.clipsforbgmi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvidor.clipsforbgmi.api.Api;
import com.pelvidor.clipsforbgmi.model.VideoItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import stubserver.StubServer;

/** The home feed (VideosFragment) and the trending feed (HomeVideosFragment). */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    /** Runs the main looper (its clock too, for the feeds' delayed posts) until c holds, up to 10 s. */
    static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Each round sleeps 25 ms of real time, for answers arriving on other threads, and moves
        // the looper clock 50 ms. 400 rounds give about 10 s before the assertion fails the test.
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(c.getAsBoolean());
    }

    /** Lets delayed posts, the answers they ask for and what those set off run their course. */
    static void idle() throws InterruptedException {
        // Four rounds give 600 ms of real time and 600 ms of looper time.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
    }

    /** Opens the tab and returns its fragment's list once its first page is in. */
    static RecyclerView tab(MainActivity a, int tabId, String tag, int rows) throws InterruptedException {
        ((BottomNavigationView) a.findViewById(R.id.bottomNavigation)).setSelectedItemId(tabId);
        RecyclerView rv = a.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.recyclerview);
        // Ready means an adapter with exactly rows items. The idle after it lets requests set off
        // by that first page finish.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows);
        idle();
        return rv;
    }

    /** The pull-to-refresh gesture's end: the listener the screen set. */
    static void pull(SwipeRefreshLayout s) throws Exception {
        // Reaches SwipeRefreshLayout's private listener field by name, so this breaks if the
        // library renames it.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
    }

    /** The title that the list's adapter binds at position i. */
    static String title(RecyclerView rv, int i) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        // Uses the view type of position i, so a list mixing layouts binds each position with a
        // matching holder.
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
        ad.bindViewHolder(h, i);
        return ((TextView) h.itemView.findViewById(R.id.title)).getText().toString();
    }

    static Intent tap(MainActivity a, RecyclerView rv, int position) throws InterruptedException {
        // Scrolling first makes the holder at position exist, because
        // findViewHolderForAdapterPosition returns null for one that is not laid out.
        rv.scrollToPosition(position);
        idle(); // (scrolled to the end: the request for the page after the last one comes back empty)
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /** The app's video API at a folder the server does not serve: every answer is a 404. */
    static Api broken() {
        return new Retrofit.Builder().baseUrl("http://videos.example/none/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(Api.class);
    }

    /**
     * True while the refresh indicator of the tab's fragment is shown.
     */
    static boolean spinning(MainActivity a, String tag) {
        return ((SwipeRefreshLayout) a.getSupportFragmentManager().findFragmentByTag(tag).getView()
                .findViewById(R.id.swiperefresh)).isRefreshing();
    }

    @Before
    public void server() {
        // Resets the server for each test, so uploads made by other tests do not change the counts
        // asserted here.
        StubServer.start();
        StubServer.reset();
    }

    @Test
    public void homeFeedPagesRefreshesAndOpensThePlayer() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView rv = tab(a, R.id.home, "1", 10);
        // page 1: the 10 newest PUBG videos (the language set on start)
        assertEquals("Solo vs squad ending", title(rv, 0));
        // the toolbar's search entry opens the search screen
        assertNotNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search));
        assertTrue(shadowOf(a).clickMenuItem(R.id.search));
        assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        rv.scrollBy(0, 5); // not at the end: 4 shown from 0 of 10
        idle();
        assertEquals(10, rv.getAdapter().getItemCount());

        rv.scrollBy(0, 100000); // the end: page 2 requested
        rv.scrollBy(0, -5); // a second scroll event while loading asks for nothing more
        // Page 2 adds the remaining 2 of the 12 videos.
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        idle();
        assertEquals("1v4 clutch in Pochinki", title(rv, 11));

        Intent open = tap(a, rv, 11);
        assertEquals(VideoListActivity.class.getName(), open.getComponent().getClassName());
        // The player gets the tapped index and every loaded video, 12 in all, not just the page
        // the tapped one came from.
        assertEquals(11, open.getIntExtra("position", -1));
        List<VideoItem> sent = (List<VideoItem>) open.getSerializableExtra("mdata");
        assertEquals(12, sent.size());
        assertEquals("1v4 clutch in Pochinki", sent.get(11).getTitle());

        // refresh (at the top): back to page 1 in an emptied list
        rv.scrollBy(0, -100000);
        idle();
        pull(a.getSupportFragmentManager().findFragmentByTag("1").getView().findViewById(R.id.swiperefresh));
        // The count drops back to 10 only if refresh empties the list first; appending page 1
        // would give 22.
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        idle();
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("Solo vs squad ending", title(rv, 0));
        // and paging starts over from page 2
        rv.scrollBy(0, 100000);
        // 12 again, not 22, because paging restarted at page 2.
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
    }

    @Test
    public void trendingFeedIsByViewsAndPagesRefreshesAndOpensThePlayer() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView rv = tab(a, R.id.trending, "3", 10);
        assertEquals("AWM headshot compilation", title(rv, 0)); // 41000 views
        assertNotNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search));
        assertEquals("Sniper montage Miramar", title(rv, 9));

        rv.scrollBy(0, 100000);
        rv.scrollBy(0, -5);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        idle();
        assertEquals("Hot drop at School", title(rv, 11)); // 2500 views

        // Position 10 is the first video of page 2.
        Intent open = tap(a, rv, 10);
        assertEquals(10, open.getIntExtra("position", -1));
        assertEquals("Jump throw tricks", ((List<VideoItem>) open.getSerializableExtra("mdata")).get(10).getTitle());

        rv.scrollBy(0, -100000);
        idle();
        pull(a.getSupportFragmentManager().findFragmentByTag("3").getView().findViewById(R.id.swiperefresh));
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        idle();
        assertEquals("AWM headshot compilation", title(rv, 0));
    }

    @Test
    public void offlineTheFeedAsksToTryAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app behaves as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        assertNull(((RecyclerView) a.getSupportFragmentManager().findFragmentByTag("1").getView()
                .findViewById(R.id.recyclerview)).getAdapter()); // nothing asked for
        // Neither feed is left with its refresh indicator running.
        assertFalse(spinning(a, "1"));
        assertFalse(spinning(a, "3"));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.internet_error_message),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Try Again: the screen anew
        shadowOf(Looper.getMainLooper()).idle();
        // Try Again starts the same intent again and finishes this activity.
        assertEquals(a.getIntent(), shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }
}
