/*
 * Lists the videos this device has liked in a three-column staggered grid, loading more pages as
 * the user scrolls. loadFirstPage sends the first request and builds the adapter. The scroll
 * listener raises page and, after a delay, calls loadNextPage to add further results to the same
 * list. Both loaders share the videos list, the page counter and the loading flag. A
 * pull-to-refresh resets them and reloads through LikedVideosRefreshTask. An empty list shows a
 * text message, and no network shows a dialog that either restarts or closes the host activity.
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

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LikedVideosFragment extends Fragment {


    ArrayList<VideoItem> videos;
    StaggeredGridLayoutManager gridLayoutManager;
    VideoListAdapter adapter;
    private Activity activity;
    private int firstVisible;
    private int visibleCount;
    private int totalCount;
    /**
     * True while a scroll-triggered request is pending, which blocks further scroll requests. Both
     * loadNextPage callbacks and refresh clear it.
     */
    private boolean loading = false;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * The next page to request. It is raised before a scroll request and lowered when that request
     * fails.
     */
    private int page = 1;
    private ProgressBar progressBar;
    private TextView noResultText;

    /**
     * Shared by both loaders so that each maps responses into the same videos list.
     */
    private void parseResponse(Response<List<VideoItem>> response) {
        new AppUtils().mapResponseToItems(response, videos);
    }

    private void bindViews(View view) {
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        recyclerView = view.findViewById(R.id.recyclerview);
        progressBar = view.findViewById(R.id.progressBar);
        noResultText = view.findViewById(R.id.tv_NoResult);

    }

    /**
     * Asks for liked videos at the already-raised page, identified by the device's Android id. The
     * success path uses the adapter from setupAdapter, so a first page must have loaded before it
     * runs.
     */
    private void loadNextPage() {
        ApiClient.getService().getUserLikedVideos(page, "user-liked", AppUtils.getAndroidId(activity)).enqueue(new Callback<List<VideoItem>>() {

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
                    parseResponse(response);
                    adapter.setVideos(videos);
                    adapter.notifyDataSetChanged();

                    // The loading flag clears on every answer; a failed one also takes the page
                    // back, so the next scroll asks for it again.
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                } else {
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
        // Sets the empty-state text once here; the callbacks only toggle its visibility.
        noResultText.setText("Video you like  will appear here.");

        // Keeps an activity already held and fetches it only when none is stored.
        if (activity == null) {
            activity = getActivity();
        }

        // Three columns with GAP_HANDLING_NONE, so gaps between columns are not closed by moving
        // items.
        gridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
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
                // Null lets the manager allocate one entry per span; only the first span is
                // checked.
                int[] firstVisibleItems = gridLayoutManager.findFirstVisibleItemPositions(null);
                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisible = firstVisibleItems[0];
                }

                // fetch the next page once the end of the list is reached
                if (!loading) {
                    // Example: 9 children shown, first visible position 21, 30 items gives 9 + 21
                    // = 30 >= 30, so page goes from 1 to 2. An empty grid passes too, since 0 + 0
                    // >= 0.
                    if ((visibleCount + firstVisible) >= totalCount) {
                        loading = true;
                        // The page is raised before the request; a failed request lowers it
                        // again.
                        page = page + 1;
                        progressBar.setVisibility(View.VISIBLE);
                        // The request waits 1000 ms on the calling thread's looper. The bar hides
                        // right after enqueue returns, not when the answer arrives.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadNextPage();
                                progressBar.setVisibility(View.GONE);
                                swipeRefresh.setRefreshing(false);

                            }
                        }, 1000);
                    }
                }
            }
        });
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorAccent));
        swipeRefresh.setProgressViewOffset(false, 0, 200);
        swipeRefresh.setRefreshing(true);

        // Unlike the home feed, the spinner is left running here; the reload's callbacks stop it.
        // page is set to 1 first, because loadFirstPage requests whatever page holds.
        swipeRefresh.setOnRefreshListener(() -> {
            videos.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            loading = false;
            page = 1;
            // Runs loadFirstPage 100 ms later on the main looper through a small task that keeps
            // this fragment.
            new Handler(Looper.getMainLooper()).postDelayed(new LikedVideosRefreshTask(this), 100);

        });
        loadFirstPage();


    }


    public void loadFirstPage() {
        if (AppUtils.isNetworkConnected(activity)) {
            ApiClient
                    .getService()
                    .getUserLikedVideos(page, "user-liked", AppUtils.getAndroidId(activity)).enqueue(new Callback<List<VideoItem>>() {

                @Override
                public void onFailure(Call<List<VideoItem>> call, Throwable t) {
                    // On failure the message depends only on what the list already holds, so
                    // earlier items stay visible.
                    if (videos.size() == 0) {
                        noResultText.setVisibility(View.VISIBLE);
                    } else {
                        noResultText.setVisibility(View.GONE);
                    }

                    swipeRefresh.setRefreshing(false);

                }

                @Override
                public void onResponse(Call<List<VideoItem>> call, Response<List<VideoItem>> response) {
                    // Stops the spinner before anything else, whatever the outcome.
                    swipeRefresh.setRefreshing(false);
                    if (response.isSuccessful() && response.body() != null) {
                        parseResponse(response);
                        setupAdapter();
                    }
                    // Checked after every answer: a successful but empty answer and an
                    // unsuccessful one both leave the message shown when videos is empty.
                    if (videos.size() == 0) {
                        noResultText.setVisibility(View.VISIBLE);
                    } else {
                        noResultText.setVisibility(View.GONE);
                    }
                }
            });

        } else {
            swipeRefresh.setRefreshing(false);
            // Without a network a non-cancelable dialog appears, so the user must pick one of its
            // two buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Internet Connection Error");
            builder.setIcon(R.drawable.logo);
            builder.setCancelable(false);
            builder.setMessage("Please turn on Internet to Enjoy App Now");
            // Starts the host activity again with the intent it was launched with, then finishes
            // the current instance.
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

    /**
     * Builds a new adapter over the shared list each time a first page succeeds. loadNextPage
     * reuses it.
     */
    public void setupAdapter() {
        adapter = new VideoListAdapter(activity, videos);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        adapter.setOnItemClickListener(new VideoListAdapter.OnVideoClickListener() {
            @Override
            public void onItemClick(int position, VideoItem video, View view) {
                Intent showVideo = new Intent(activity, VideoListActivity.class);
                showVideo.putExtra("position", position);
                // The whole list goes as an extra and position indexes into it.
                showVideo.putExtra("mdata", videos);
                activity.startActivity(showVideo);
            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the fragment_user_data layout, which must hold the ids looked up in bindViews,
        // including tv_NoResult.
        return inflater.inflate(R.layout.fragment_user_data,container,false);
    }

}
