/*
 * Tests SearchActivity against the stub server. The query arrives as the tag_search extra and
 * results come in pages of 10; scrolling to the end loads the rest, and a pull reloads the first
 * page. It also checks a query with no match, and a first request that fails, after which a pull
 * succeeds.
 */
package com.pelvidor.clipsforbgmi;

import static com.pelvidor.clipsforbgmi.FeedsTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvidor.clipsforbgmi.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** SearchActivity. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * visible() attaches the window, so the list is laid out and scrollBy can move it.
     */
    static SearchActivity search(String query) {
        return Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("tag_search", query)).setup().visible().get();
    }

    @Test
    public void resultsPageAndANoResultQuery() throws Exception {
        StubServer.start();
        StubServer.reset();
        // no language chosen: every game; "m" is in 12 videos' titles, tags, music or categories
        SearchActivity a = search("m");
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        SwipeRefreshLayout refresh = a.findViewById(R.id.swiperefresh);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        idle();
        assertEquals("m", ((TextView) a.findViewById(R.id.tt_cat_name)).getText().toString());
        assertEquals("COD Mobile sniper only", title(rv, 0));
        assertFalse(refresh.isRefreshing());
        // Scrolling to the bottom reaches the end of the first 10 results, and the next page adds
        // the last 2 of the 12 matches.
        rv.scrollBy(0, 100000);
        rv.scrollBy(0, -5);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        idle();
        assertEquals("Funniest frying pan kill", title(rv, 11));
        // A pull starts over from the first page, so the count drops back to 10.
        pull(refresh);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        idle();
        assertEquals("COD Mobile sniper only", title(rv, 0));

        SearchActivity none = search("no such clip");
        RecyclerView empty = none.findViewById(R.id.recyclerview);
        waitFor(() -> empty.getAdapter() != null);
        assertEquals(0, empty.getAdapter().getItemCount());
        assertFalse(((SwipeRefreshLayout) none.findViewById(R.id.swiperefresh)).isRefreshing());

        // the first search fails (a server error): a pull searches again
        ApiClient.service = broken();
        SearchActivity failed = search("m");
        idle();
        ApiClient.service = null;
        RecyclerView again = failed.findViewById(R.id.recyclerview);
        pull(failed.findViewById(R.id.swiperefresh));
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getItemCount() == 10);
        assertEquals("COD Mobile sniper only", title(again, 0));
    }
}
