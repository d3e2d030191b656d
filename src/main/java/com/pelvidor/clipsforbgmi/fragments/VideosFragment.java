/*
 * Shows videos in a two-column staggered grid, with infinite scroll and pull-to-refresh.
 * loadVideos fetches the current page and builds the adapter over the shared videos list; after
 * that, the scroll listener raises page and calls fetchVideos, which fills the same list and
 * redraws the existing adapter. isLoading stops a new page request while one is pending, and a
 * failed page request steps page back so that page is asked for again. Refresh resets the list,
 * page and flag and then calls loadVideos. Tapping an item opens VideoListActivity with the tapped
 * position and the whole list.
 */
package com.pelvidor.clipsforbgmi.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.SearchActivity;
import com.pelvidor.clipsforbgmi.VideoListActivity;
import com.pelvidor.clipsforbgmi.adapter.VideoListAdapter;
import com.pelvidor.clipsforbgmi.api.ApiClient;
import com.pelvidor.clipsforbgmi.ads.PrefsHelper;
import com.pelvidor.clipsforbgmi.model.VideoItem;
import com.pelvidor.clipsforbgmi.util.AppUtils;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideosFragment extends Fragment {

    SwipeRefreshLayout swipeRefresh;
    RecyclerView categoryRecycler;
    /**
     * Page last requested: it starts at 1, the scroll listener raises it before each fetchVideos,
     * and refresh resets it to 1.
     */
    int page = 1;
    StaggeredGridLayoutManager layoutManager;
    /**
     * Shared by both loaders and the adapter, and sent whole to VideoListActivity when an item is
     * tapped.
     */
    ArrayList<VideoItem> videos;
    VideoListAdapter videosAdapter;
    private Activity activity;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout notFoundLayout;
    /**
     * True from when the scroll listener schedules a fetch until that fetch's callback runs, and
     * reset to false on refresh.
     */
    private boolean isLoading = false;
    /**
     * These three are recomputed on every scroll event from the layout manager.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    private LottieAnimationView noDataAnimation;

    private void bindViews(View v) {
        swipeRefresh = v.findViewById(R.id.swiperefresh);
        recyclerView = v.findViewById(R.id.recyclerview);
        progressBar = v.findViewById(R.id.progressBar);
        categoryRecycler = v.findViewById(R.id.catRecyclerView);
        notFoundLayout = v.findViewById(R.id.ll_not_found);
        noDataAnimation = v.findViewById(R.id.lottiAnimationNodata);
        // The animation is started as soon as the view is bound, whether or not the not-found view
        // is visible.
        noDataAnimation.playAnimation();

    }

    private void fetchVideos() {
        // Uses the current page, which the scroll listener advances before this call; on failure
        // page goes back and isLoading clears, so the next scroll asks for that page again.
        ApiClient.getService().getVideosList(page, AppUtils.getAndroidId(activity), "0", PrefsHelper.getString("")).enqueue(new Callback<List<VideoItem>>() {
            @Override
            public void onFailure(@NotNull Call<List<VideoItem>> call, Throwable t) {
                progressBar.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(false);
                isLoading = false;
                page--;
            }

            @Override
            public void onResponse(@NotNull Call<List<VideoItem>> call, @NotNull Response<List<VideoItem>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    swipeRefresh.setRefreshing(false);

                    // mapResponseToItems fills videos, the same list the adapter holds; setVideos
                    // and a full notify then redraw it.
                    new AppUtils().mapResponseToItems(response, videos);
                    videosAdapter.setVideos(videos);
                    videosAdapter.notifyDataSetChanged();
                    // Cleared once the answer is in; this flag is what stops the scroll listener
                    // from firing more requests while one is in flight.
                    isLoading = false;
                    notFoundLayout.setVisibility(View.GONE);

                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    // The not-found view is left as it is here; only paging is rolled back so the
                    // next scroll retries this page.
                    isLoading = false;
                    page--;
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_videos, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search item does not appear.
        setHasOptionsMenu(true);

        // Created before either loader runs, since both callbacks write into it.
        videos = new ArrayList<>();
        PrefsHelper.init(activity);
        bindViews(view);
        // Taken from the host only when unset, so an activity already held is kept.
        if (activity == null) {
            activity = getActivity();
        }

        PrefsHelper.init(activity);

        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // Tells RecyclerView that adapter changes do not change the size of the view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView,
                                             int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();

                // A staggered grid reports one first-visible position per column; the first
                // column's value stands for the whole list, e.g. [10, 11] gives 10.
                int[] firstVisibleItemPositions = layoutManager
                        .findFirstVisibleItemPositions(null);
                if (firstVisibleItemPositions != null && firstVisibleItemPositions.length > 0) {
                    firstVisibleItem = firstVisibleItemPositions[0];
                }

                // load the next page once the end of the list is reached
                if (!isLoading) {
                    // Example: 6 children on screen, first visible at 14 and 20 items in all gives
                    // 6 + 14 = 20 >= 20, so page goes from 1 to 2 and a fetch is queued.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                        isLoading = true;
                        page++;
                        progressBar.setVisibility(View.VISIBLE);
                        // The fetch runs 100 ms later on the main thread; the progress bar is
                        // hidden right after the request is sent, not when the answer arrives.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fetchVideos();
                                progressBar.setVisibility(View.GONE);

                            }
                        }, 100);
                    }
                }
            }
        });

        //Setup refresh listener which triggers new data loading
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorAccent));
        // The pull spinner travels from 0 to 200 pixels below the top.
        swipeRefresh.setProgressViewOffset(false, 0, 200);
        // Stays on until loadVideos' callback or its no-network branch turns it off.
        swipeRefresh.setRefreshing(true);
        swipeRefresh.setOnRefreshListener(() -> {

                    // Emptying the list and resetting page to 1 and isLoading to false puts paging
                    // back at its starting state before loadVideos runs 10 ms later.
                    videos.clear();
                    if (videosAdapter != null) {
                        videosAdapter.notifyDataSetChanged();
                    }
                    isLoading = false;
                    page = 1;

                    new Handler(Looper.getMainLooper()).postDelayed(this::loadVideos, 10);
                    // Stopped straight away, not when the reload answers.
                    swipeRefresh.setRefreshing(false);

                }
        );
        loadVideos();

    }

    /**
     * Asks for the current page (1 at start and after refresh) and on success builds a new adapter
     * through setupAdapter; a failure or an unsuccessful response shows the not-found view
     * instead.
     */
    public void loadVideos() {
        // With no connection no request is made, so the refresh spinner set on start is stopped
        // here.
        if (AppUtils.isNetworkConnected(activity)) {

            ApiClient.getService().getVideosList(page, AppUtils.getAndroidId(activity), "0", PrefsHelper.getString("")).enqueue(new Callback<List<VideoItem>>() {
                @Override
                public void onFailure(@NotNull Call<List<VideoItem>> call, Throwable t) {
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.INVISIBLE);
                    notFoundLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResponse(@NotNull Call<List<VideoItem>> call, @NotNull Response<List<VideoItem>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        swipeRefresh.setRefreshing(false);

                        new AppUtils().mapResponseToItems(response, videos);

                        setupAdapter();
                        // Cleared here so scrolling can start paging once the first page is shown.
                        isLoading = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        notFoundLayout.setVisibility(View.GONE);

                    } else {
                        swipeRefresh.setRefreshing(false);
                        progressBar.setVisibility(View.INVISIBLE);
                        notFoundLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            swipeRefresh.setRefreshing(false);
            AppUtils.showNoInternetDialog(activity);
        }
    }

    /**
     * Replaces any earlier adapter with a fresh one over videos; fetchVideos later reuses the
     * adapter set here instead of making its own.
     */
    public void setupAdapter() {
        videosAdapter = new VideoListAdapter(activity, videos);
        recyclerView.setAdapter(videosAdapter);
        videosAdapter.notifyDataSetChanged();

        videosAdapter.setOnItemClickListener((position, item, view) -> {
            Intent intent = new Intent(activity, VideoListActivity.class);
            intent.putExtra("position", position);
            // The whole list goes along with the tapped index so the next screen can open at that
            // item.
            intent.putExtra("mdata", videos);
            activity.startActivity(intent);
        });
    }

    @Override
    public void onCreateOptionsMenu(@NotNull Menu menu, @NotNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_item, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        // Only the search item is handled, opening SearchActivity with no search term; other items
        // return false.
        if (item.getItemId() == R.id.search) {
            startActivity(new Intent(activity, SearchActivity.class));
            return true;
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

}
