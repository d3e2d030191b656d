package com.pelvidor.clipsforbgmi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvidor.clipsforbgmi.mvmaker.activity.MVMainActivity;
import com.pelvidor.clipsforbgmi.mvmaker.activity.MVSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** MV maker categories and paged clips from the server, category tap, search. */
@RunWith(RobolectricTestRunner.class)
public class MvMakerTest {

    @Test
    public void categoriesClipsPagingAndSearch() throws Exception {
        StubServer.start();
        StubServer.reset();
        MVMainActivity main = Robolectric.buildActivity(MVMainActivity.class).setup().get();
        RecyclerView chips = main.findViewById(R.id.all_category);
        RecyclerView clips = main.findViewById(R.id.all_videos);
        // "Latest" = all 14 clips, newest first: page 1 has 10 (+ ad slot at 5); once it is laid out
        // (all on screen) the scroll listener asks for page 2, the other 4
        List<String> titles = await(clips, 15);
        assertEquals("Holi colours", titles.get(0));
        // Index 5 is the ad slot, which is null in await's result.
        assertNull(titles.get(5));
        assertEquals("Squad goals status", titles.get(14));
        // 15 items: 14 clips plus one ad slot.
        assertEquals(1, titles.stream().filter(t -> t == null).count());
        refresh(main); // starts again from page 1
        // Still 15 after a refresh, because the list is replaced, not appended to.
        assertEquals("Holi colours", await(clips, 15).get(0));
        assertEquals(List.of("Gaming", "Love", "Birthday", "Festival"), await(chips, 4));

        RecyclerView.ViewHolder chip = chips.getAdapter().createViewHolder(chips, 0);
        // Position 1 binds the Love chip.
        chips.getAdapter().bindViewHolder(chip, 1);
        chip.itemView.findViewById(R.id.chip).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MVSearchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Love", open.getStringExtra("tag_search"));
        refresh(main); // the tapped chip's clips open in their own screen; this list stays "Latest"
        assertEquals("Holi colours", await(clips, 15).get(0));
        MVSearchActivity love = Robolectric.buildActivity(MVSearchActivity.class, open).setup().get();
        assertEquals(List.of("Forever together", "Rainy day romance", "Heart frame duet", "Rose petals love"),
                await(love.findViewById(R.id.all_videos), 4));

        // A term with spaces is shown as typed and searched trimmed; 13 clips match "a": two pages
        MVSearchActivity search = Robolectric.buildActivity(MVSearchActivity.class,
                new Intent().putExtra("tag_search", " a ")).setup().get();
        assertEquals(" a ", ((TextView) search.findViewById(R.id.searched_term)).getText().toString());
        // 13 matches plus one ad slot.
        titles = await(search.findViewById(R.id.all_videos), 14);
        assertNull(titles.get(5));
        assertEquals(1, titles.stream().filter(t -> t == null).count());
        refresh(search);
        // A refresh brings back the same titles in the same order.
        assertEquals(titles, await(search.findViewById(R.id.all_videos), 14));

        // No network: nothing is asked, the loading animation stays
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MVMainActivity offline = Robolectric.buildActivity(MVMainActivity.class).setup().get();
        // Real time lets any background work start before the looper runs.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.animationView).getVisibility());
        assertNull(((RecyclerView) offline.findViewById(R.id.all_videos)).getAdapter());
        assertNull(((RecyclerView) offline.findViewById(R.id.all_category)).getAdapter());
        refresh(offline); // a pull before any clips arrived asks again
        assertEquals("Holi colours", await(offline.findViewById(R.id.all_videos), 15).get(0));
    }

    /** Pulls to refresh. */
    private static void refresh(Activity activity) throws Exception {
        // Uses the same private listener field as FeedsTest.pull, so it breaks if
        // SwipeRefreshLayout renames it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refreshLayout))).onRefresh();
    }

    /** Waits until the list holds count items; returns their texts (null for an ad slot). */
    private static List<String> await(RecyclerView list, int count) throws Exception {
        // Up to 200 rounds, about 6 s, each sleeping and moving the looper clock 30 ms.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
        }
        for (int i = 0; i < 6; i++) { // settle: a next page is asked for 100 ms after the list fills
            // Six rounds move the clock 300 ms, past the 100 ms delay, so a pending page request
            // has fired before counting.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        assertEquals(count, adapter.getItemCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // View type 1 is the ad slot; it has no text and is not bound.
            if (adapter.getItemViewType(i) == 1) {
                texts.add(null);
                continue;
            }
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View text = holder.itemView.findViewById(R.id.clip_title);
            // Clip rows carry clip_title and category rows only chip, so one helper reads both
            // lists.
            texts.add(((TextView) (text != null ? text : holder.itemView.findViewById(R.id.chip))).getText().toString());
        }
        return texts;
    }
}
