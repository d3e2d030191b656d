/*
 * Runs as a test but asserts nothing. It starts the stub server and launches MainActivity, then
 * prints the toolbar title, the bottom tab titles joined by " | " and, for each video in the home
 * feed, its title and view count.
 */
package com.pelvidor.clipsforbgmi;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The start (README): not a test. Starts the stand-in server, launches MainActivity with
 * MyApplication under Robolectric, lets the home feed load and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The home feed is the RecyclerView inside the fragment tagged "1".
        RecyclerView feed = activity.getSupportFragmentManager().findFragmentByTag("1")
                .getView().findViewById(R.id.recyclerview);
        // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each round so
        // responses reach the adapter. It stops once the adapter has items; if none arrive, the
        // output reports 0 videos.
        for (int i = 0; i < 200 && (feed.getAdapter() == null || feed.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.bottomNavigation)).getMenu();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.size(); i++) {
            names.append(i == 0 ? "" : " | ").append(tabs.getItem(i).getTitle());
        }
        System.out.println("Tabs: " + names);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = feed.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        System.out.println("Home feed: " + count + " videos");
        for (int i = 0; i < count; i++) {
            // Each position gets its own holder, created for its view type and then bound, so the
            // item views can be read without scrolling the list.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(feed, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View item = holder.itemView;
            System.out.println("  " + ((TextView) item.findViewById(R.id.title)).getText()
                    + " (" + ((TextView) item.findViewById(R.id.video_views)).getText() + " views)");
        }
    }
}
