/*
 * Lists the videos belonging to the stored user in a three-column staggered grid and adds pages as
 * the user scrolls. loadFirstPage fetches the first page and builds the adapter. The scroll
 * listener raises page and calls loadNextPage, which updates the same adapter. Both loaders share
 * the videos list, the page counter and the loading flag. Pull-to-refresh resets them and reloads
 * through MyVideosRefreshTask. An empty result shows a text message, and no network shows a dialog
 * that restarts or closes the host activity.
 */
package com.pelvidor.clipsforbgmi.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.VideoListActivity;
import com.pelvidor.clipsforbgmi.adapter.VideoListAdapter;
import com.pelvidor.clipsforbgmi.api.ApiClient;
import com.pelvidor.clipsforbgmi.model.VideoItem;
import com.pelvidor.clipsforbgmi.util.AppUtils;
import com.pelvidor.clipsforbgmi.util.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyVideosFragment extends Fragment {

    StaggeredGridLayoutManager gridLayoutManager;
    ArrayList<VideoItem> videos;
    VideoListAdapter adapter;
    TextView noResultText;
    private Activity activity;
    private int firstVisible;
    private int visibleCount;
    private int totalCount;
    /**
     * Blocks new scroll requests while one is pending. loadNextPage's callbacks and refresh clear
     * it.
     */
    private boolean loading = false;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * The next page to fetch. It is raised before a scroll request and lowered when that request
     * fails.
     */
    private int page = 1;
    private ProgressBar progressBar;

    private void bindViews(View view) {
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        recyclerView = view.findViewById(R.id.recyclerview);
        progressBar = view.findViewById(R.id.progressBar);
        noResultText = view.findViewById(R.id.tv_NoResult);
    }

    /**
     * Each request reads the user id from UserPrefs again, along with the device's Android id. On
     * success it updates the adapter built by setupAdapter, so a first page must already have
     * loaded.
     */
    private void loadNextPage() {
        ApiClient
                .getService()
                .getMyVideos(page,
                        new UserPrefs(activity).loadUser().getUserId(),
                        "my-videos",
                        AppUtils.getAndroidId(activity))
                .enqueue(new Callback<List<VideoItem>>() {
                    @Override
                    public void onFailure(Call<List<VideoItem>> call, Throwable t) {
                        swipeRefresh.setRefreshing(false);
                        loading = false;
                        page = page - 1;
                    }

                    @Override
                    public void onResponse(Call<List<VideoItem>> call, Response<List<VideoItem>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            swipeRefresh.setRefreshing(false);
                            new AppUtils().mapResponseToItems(response, videos);
                            adapter.setVideos(videos);
                            adapter.notifyDataSetChanged();
                            // On failure or error the loading flag also clears and the page goes
                            // back, so the next scroll asks for that page again.
                            loading = false;
                        } else {
                            // Shown only for an unsuccessful answer; a network failure in
                            // onFailure rolls back silently.
                            Toast.makeText(activity, "error occured", Toast.LENGTH_SHORT).show();
                            loading = false;
                            page = page - 1;
                        }
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videos = new ArrayList<>();

        bindViews(view);
        if (activity == null) {
            activity = getActivity();
        }

        gridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        // MOVE_ITEMS_BETWEEN_SPANS lets the manager move items between the three columns to close
        // gaps, unlike the other two grids.
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleCount = gridLayoutManager.getChildCount();
                totalCount = gridLayoutManager.getItemCount();
                // Null lets the manager allocate one entry per span; only the first span's
                // position is used.
                int[] firstVisibleItems = gridLayoutManager.findFirstVisibleItemPositions(null);
                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisible = firstVisibleItems[0];
                }

                // fetch the next page once the end of the list is reached
                if (!loading) {
                    // Example: 9 children shown, first visible 21, 30 items gives 30 >= 30, so
                    // page goes from 1 to 2. An empty grid passes as well, since 0 + 0 >= 0.
                    if ((visibleCount + firstVisible) >= totalCount) {
                        loading = true;
                        // The page goes up before the request; a failed request takes it back
                        // down.
                        page = page + 1;
                        progressBar.setVisibility(View.VISIBLE);
                        // Waits 100 ms on the calling thread's looper. Unlike the other feeds,
                        // this task doesn't touch the swipe spinner.
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {
                                loadNextPage();
                                progressBar.setVisibility(View.GONE);
                            }
                        }, 100);
                    }
                }
            }
        });
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorAccent));
        swipeRefresh.setProgressViewOffset(false, 0, 200);
        swipeRefresh.setRefreshing(true);

        // Resets page to 1 before reloading, because loadFirstPage requests the current page. The
        // spinner keeps running until the reload answers.
        swipeRefresh.setOnRefreshListener(() -> {
            videos.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            loading = false;
            page = 1;
            new Handler(Looper.getMainLooper()).postDelayed(new MyVideosRefreshTask(this), 100);

        });
        loadFirstPage();

    }


    /**
     * With a network, requests the current page for the stored user and builds a new adapter when
     * the answer succeeds. Without one, it shows a blocking dialog.
     */
    public void loadFirstPage() {
        if (AppUtils.isNetworkConnected(activity)) {
            ApiClient
                    .getService()
                    .getMyVideos(page,
                            new UserPrefs(activity).loadUser().getUserId(),
                            "my-videos",
                            AppUtils.getAndroidId(activity)).enqueue(new Callback<List<VideoItem>>() {

                @Override
                public void onFailure(Call<List<VideoItem>> call, Throwable t) {
                    swipeRefresh.setRefreshing(false);
                    // On failure the message reflects only what the list already holds.
                    noResultText.setVisibility(videos.size() == 0 ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onResponse(Call<List<VideoItem>> call, Response<List<VideoItem>> response) {
                    swipeRefresh.setRefreshing(false);
                    if (response.isSuccessful() && response.body() != null) {
                        new AppUtils().mapResponseToItems(response, videos);
                        setupAdapter();
                    }
                    // Runs after every answer, so an unsuccessful or empty answer on an empty list
                    // shows the message.
                    noResultText.setVisibility(videos.size() == 0 ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            swipeRefresh.setRefreshing(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Title and message come from string resources, so they follow the app's locale.
            builder.setTitle(com.pelvidor.clipsforbgmi.R.string.internet_title_error);
            builder.setIcon(R.drawable.logo_round);
            builder.setCancelable(false);
            builder.setMessage(com.pelvidor.clipsforbgmi.R.string.internet_error_message);
            // Restarts the host activity with its launch intent, then finishes the current
            // instance.
            builder.setPositiveButton("Try Again", (dialog, which) -> {
                startActivity(getActivity().getIntent());
                getActivity().finish();
            });
            builder.setNegativeButton("Later", (dialog, which) -> {
                getActivity().finish();
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void setupAdapter() {
        adapter = new VideoListAdapter(activity, videos);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The whole list goes to VideoListActivity and position indexes into it.
        adapter.setOnItemClickListener((position, video, view) -> {
            Intent showVideo = new Intent(activity, VideoListActivity.class);
            showVideo.putExtra("position", position);
            showVideo.putExtra("mdata", videos);
            activity.startActivity(showVideo);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares fragment_videos with the home feed, so that layout must also provide tv_NoResult.
        return inflater.inflate(R.layout.fragment_videos,container,false);
    }

}
