/*
 * Shows the main video feed as a two-column staggered grid and loads it page by page from the
 * video list endpoint. loadFirstPage fetches the current page and builds a new adapter through
 * setupAdapter. The scroll listener then raises page and calls loadNextPage, which reuses that
 * adapter. Both loaders share the videos list, the page counter and the loading flag.
 * Pull-to-refresh clears the list, resets page to 1 and runs loadFirstPage again. Tapping an item
 * opens VideoListActivity with the whole list, and the search menu item opens SearchActivity.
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

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeVideosFragment extends Fragment {

    StaggeredGridLayoutManager gridLayoutManager;
    ArrayList<VideoItem> videos;
    VideoListAdapter adapter;
    /**
     * The page the next request asks for. It starts at 1, is raised before each scroll-triggered
     * request, and is lowered again when that request fails.
     */
    int page = 1;
    SwipeRefreshLayout swipeRefresh;
    RecyclerView categoryRecycler;
    private Activity activity;
    /**
     * Scroll snapshot fields. firstVisible holds span 0's first visible position, and keeps its
     * previous value when the returned array is empty.
     */
    private int firstVisible;
    private int visibleCount;
    private int totalCount;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayout noResultLayout;
    private LottieAnimationView noDataAnimation;
    /**
     * Set while a scroll-triggered request is pending, so further scroll events don't send
     * another. It is cleared by both callbacks of loadNextPage and by refresh.
     */
    private boolean loading = false;

    /**
     * Looks up every view the callbacks touch, so it must run before any request is sent. It
     * starts the empty-state animation whether or not its layout is shown.
     */
    private void bindViews(View view) {
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        recyclerView = view.findViewById(R.id.recyclerview);
        progressBar = view.findViewById(R.id.progressBar);
        categoryRecycler = view.findViewById(R.id.catRecyclerView);
        noResultLayout = view.findViewById(R.id.ll_not_found);
        noDataAnimation = view.findViewById(R.id.lottiAnimationNodata);
        noDataAnimation.playAnimation();
    }

    /**
     * Requests the page the scroll listener has already raised. On success it hands the shared
     * list to the adapter built by setupAdapter, so it relies on a first page having loaded.
     * Retrofit's enqueue delivers both callbacks on the Android main thread.
     */
    private void loadNextPage() {
        ApiClient.getService().getVideosList(page, AppUtils.getAndroidId(activity), "1", PrefsHelper.getString("")).enqueue(new Callback<List<VideoItem>>() {

            @Override
            public void onFailure(Call<List<VideoItem>> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.INVISIBLE);
                loading = false;
                page--;

            }

            @Override
            public void onResponse(Call<List<VideoItem>> call, Response<List<VideoItem>> response) {
                // The loading flag is reset on every answer; a failed or unsuccessful response
                // also takes the page back, so the next scroll asks for it again.
                if (response.isSuccessful() && response.body() != null) {
                    swipeRefresh.setRefreshing(false);
                    // Passes the response and the shared list to mapResponseToItems, then gives
                    // that same list object to the adapter and redraws every item.
                    new AppUtils().mapResponseToItems(response, videos);
                    adapter.setVideos(videos);
                    adapter.notifyDataSetChanged();

                    loading = false;

                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    loading = false;
                    page--;
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needed for this fragment's onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
        // A new list each time the view is created. The adapter and the launched activity both
        // work on this one instance.
        videos = new ArrayList<>();
        bindViews(view);

        this.activity = getActivity();

        // Must run before loadFirstPage, because both loaders read PrefsHelper.getString to build
        // the request.
        PrefsHelper.init(activity);

        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // GAP_HANDLING_NONE leaves gaps between the two columns as they are, instead of re-laying
        // out items to close them.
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
                // Passing null lets the manager allocate an array with one entry per span. Only
                // the first span's position is used.
                int[] firstVisibleItems = gridLayoutManager.findFirstVisibleItemPositions(null);
                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisible = firstVisibleItems[0];
                }

                // fetch the next page once the end of the list is reached
                if (!loading) {
                    // Example: 6 children on screen, first visible position 14, 20 items gives 6 +
                    // 14 = 20 >= 20, so page goes from 1 to 2 and a request follows. With 30 items
                    // nothing happens. An empty grid gives 0 + 0 >= 0, which also passes.
                    if ((visibleCount + firstVisible) >= totalCount) {
                        loading = true;
                        // The page number is raised before the request is sent; a failed
                        // request lowers it again.
                        page++;
                        progressBar.setVisibility(View.VISIBLE);
                        // new Handler() binds to the calling thread's looper, here the main thread
                        // that delivers scroll events. The request goes out 100 ms later. enqueue
                        // returns at once, so the bar is hidden as soon as the request is sent.
                        new android.os.Handler().postDelayed(()->{

                            loadNextPage();
                            progressBar.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                        },100);
                    }
                }
            }
        });
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorAccent));
        swipeRefresh.setProgressViewOffset(false, 0, 200);
        // Shows the spinner for the initial load; loadFirstPage's callbacks turn it off.
        swipeRefresh.setRefreshing(true);

        // The list is emptied and page reset to 1 before loadFirstPage runs, because that method
        // requests whatever page holds. Clearing loading lets scrolling trigger requests again
        // even if one was pending.
        swipeRefresh.setOnRefreshListener(() -> {
            videos.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            loading = false;
            page = 1;
            new Handler(Looper.getMainLooper()).postDelayed(HomeVideosFragment.this::loadFirstPage,10);
            // The spinner stops here right away, not when the reload's answer arrives.
            swipeRefresh.setRefreshing(false);

        });
        loadFirstPage();


    }


    /**
     * Fetches the current page, which is 1 on first view and after refresh, when a network is
     * available. On success it builds a new adapter over videos; otherwise it shows the not-found
     * layout. Without a network it only stops the spinner and leaves the dialog to AppUtils.
     */
    public void loadFirstPage() {
        if (AppUtils.isNetworkConnected(activity)) {
            ApiClient
                    .getService()
                    .getVideosList(page, AppUtils.getAndroidId(activity), "1", PrefsHelper.getString("")).enqueue(new Callback<List<VideoItem>>() {

                @Override
                public void onFailure(Call<List<VideoItem>> call, Throwable t) {
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.INVISIBLE);
                    noResultLayout.setVisibility(View.VISIBLE);

                }

                @Override
                public void onResponse(Call<List<VideoItem>> call, Response<List<VideoItem>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        swipeRefresh.setRefreshing(false);
                        new AppUtils().mapResponseToItems(response, videos);
                        setupAdapter();

                        loading = false;

                        progressBar.setVisibility(View.INVISIBLE);
                        noResultLayout.setVisibility(View.GONE);
                    } else {
                        swipeRefresh.setRefreshing(false);
                        progressBar.setVisibility(View.INVISIBLE);
                        noResultLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else {
            swipeRefresh.setRefreshing(false);
            AppUtils.showNoInternetDialog(activity);
        }
    }

    /**
     * Replaces any earlier adapter with one over the shared list. loadNextPage later reuses this
     * instance.
     */
    public void setupAdapter() {
        adapter = new VideoListAdapter(activity, videos);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        adapter.setOnItemClickListener((position, video, clickedView) -> {
            Intent showVideo = new Intent(activity, VideoListActivity.class);
            showVideo.putExtra("position", position);
            // The whole list goes as an extra and position indexes into it, so the opened activity
            // sees the same order as the grid.
            showVideo.putExtra("mdata", videos);
            activity.startActivity(showVideo);
        });
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_item, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, as a fragment's view must be. The views are
        // looked up later, in onViewCreated.
        return inflater.inflate(R.layout.fragment_videos,container,false);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Only the search item is handled. The method returns false in every case, so normal menu
        // processing still continues.
        if (itemId == R.id.search) {
            startActivity(new Intent(activity, SearchActivity.class));

        }
        return false;
    }
}
