/*
 * Tests the Explore tab with three extra Trending uploads on the stub server. It expects four
 * category rows, each holding at most five cards. Tapping a card must open VideoListActivity with
 * the whole category list and the tapped position. The search box must reject an empty keyword and
 * otherwise open SearchActivity with the keyword.
 */
package com.pelvidor.clipsforbgmi;

import static com.pelvidor.clipsforbgmi.FeedsTest.tab;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvidor.clipsforbgmi.model.VideoItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Explore (ExploreFragment). */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    @Test
    public void fourRowsCardsOpenThePlayerAndTheSearchBox() throws Exception {
        StubServer.start();
        StubServer.reset();
        for (int i = 0; i < 3; i++) {
            // Each upload adds a one-byte Trending video through PlayerTest.upload.
            PlayerTest.upload("t" + i, "Trending", new byte[1]);
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // tab selects the Explore item, waits until the list has 4 rows, then idles so delayed
        // work finishes.
        RecyclerView rows = tab(a, R.id.explore, "2", 4);
        Map<String, Integer> cards = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            // Each row is bound by hand so its card count can be read whether or not it is on
            // screen.
            RecyclerView.ViewHolder h = rows.getAdapter().createViewHolder(rows, 0);
            rows.getAdapter().bindViewHolder(h, i);
            cards.put(((TextView) h.itemView.findViewById(R.id.category_name)).getText().toString(),
                    ((RecyclerView) h.itemView.findViewById(R.id.category_videos)).getAdapter().getItemCount());
        }
        // each row: that category's PUBG videos, 3 of each in the seed, at most 5 cards (Trending has 6)
        assertEquals(Map.of("Trending", 5, "Latest", 3, "Most Viewed", 3, "Most liked", 3), cards);

        // Row 0 is laid out after tab, so its real holder is used, and card 1 of it is tapped.
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        String name = ((TextView) row.findViewById(R.id.category_name)).getText().toString();
        ((RecyclerView) row.findViewById(R.id.category_videos)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("position", -1));
        List<VideoItem> sent = (List<VideoItem>) open.getSerializableExtra("mdata");
        // The player gets the whole category, not only the cards shown: six for Trending and three
        // for any other.
        assertEquals(name.equals("Trending") ? 6 : 3, sent.size());
        for (VideoItem v : sent) {
            // catName is checked with contains, so it only has to include the row's name.
            assertTrue(v.catName.contains(name));
        }

        EditText search = a.getSupportFragmentManager().findFragmentByTag("2").getView().findViewById(R.id.search_bar_edit_text);
        // Earlier starts are cleared, so the null check below sees only what the empty search did.
        shadowOf(a).clearNextStartedActivities();
        search.setText("");
        // Sends the search action as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(a.getString(R.string.enter_keyword), ShadowToast.getTextOfLatestToast());
        // An empty keyword only shows the prompt toast and starts no screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        search.setText("clutch");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent s = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), s.getComponent().getClassName());
        assertEquals("clutch", s.getStringExtra("tag_search"));
    }
}
