/*
 * Shows clips matching one search term in a paged two-column grid. onCreate reads the "tag_search"
 * and "notify" extras and installs the refresh and back handlers, then setupRecyclerView adds the
 * scroll listener and, when online, calls loadSearchPage for the first page. Reaching the end of
 * the grid increments page and calls searchVideos, which appends to searchResults and reuses the
 * adapter that loadSearchPage built. When opened with "notify" set, back starts MainActivity in a
 * fresh task instead of returning.
 */
package com.pelvidor.clipsforbgmi.mvmaker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.pelvidor.clipsforbgmi.MainActivity;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.core.adapter.VideoAdapter;
import com.pelvidor.clipsforbgmi.api.model.ClipDto;
import com.pelvidor.clipsforbgmi.api.model.ClipResponse;
import com.pelvidor.clipsforbgmi.mvmaker.Retrofit.ApiClient;
import com.pelvidor.clipsforbgmi.util.AppUtils;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MVSearchActivity extends AppCompatActivity {

    /**
     * Replaced by loadSearchPage and by refresh; searchVideos appends to whichever list is
     * current.
     */
    private ArrayList<ClipDto> searchResults = new ArrayList<>();
    /**
     * Stays Latest when the activity starts without extras; otherwise it holds the trimmed
     * tag_search value.
     */
    private String query = "Latest";
    private boolean fromNotification = false;
    private Activity hostActivity;

    private ImageView backButton;
    private TextView searchTermView;
    private SwipeRefreshLayout swipeRefresh;


    private RecyclerView recyclerView;

    private LinearLayout noDataLayout;
    private LottieAnimationView lottieNoData;

    private LinearLayout progressLayout;
    private LottieAnimationView lottieLoading;

    private AdView adView;
    private LinearLayout adContainer;


    private void initViews() {
        backButton = findViewById(R.id.back);
        searchTermView = findViewById(R.id.searched_term);
        swipeRefresh = findViewById(R.id.refreshLayout);
        recyclerView = findViewById(R.id.all_videos);
        noDataLayout = findViewById(R.id.no_data);
        lottieNoData = findViewById(R.id.lottiAnimationNodata);
        progressLayout = findViewById(R.id.progreee);
        lottieLoading = findViewById(R.id.animationView);

        adView = findViewById(R.id.adView);
        adContainer = findViewById(R.id.fb_container);
    }

    /**
     * Null until a loadSearchPage response is parsed without an exception; searchVideos calls
     * setItems on it.
     */
    private VideoAdapter videoAdapter;

    /**
     * Posts the search term and current page through getSearchedVideo and appends the results. As
     * in MVMainActivity.loadMoreVideos, success or failure clears loadingMore and failure steps
     * page back. An unsuccessful response or null body leaves loadingMore set, so paging stops.
     */
    private void searchVideos(String query) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("app", "com.pelvidor.clipsforbgmi");
        jsonObject.addProperty("search", query);
        jsonObject.addProperty("page", page);

        // Only building and enqueueing are inside this try; the callbacks run later on the main
        // thread.
        try {
            ApiClient.getService().getSearchedVideo(jsonObject).enqueue(new Callback<ClipResponse>() {
                @Override
                public void onResponse(Call<ClipResponse> call, Response<ClipResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        ClipResponse clipResponse = response.body();
                        noDataLayout.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);

                        recyclerView.setVisibility(View.VISIBLE);

                        for (int i = 0; i < clipResponse.getMessages().size(); i++) {
                            // Worked case: 7 clips add 8 entries, with the null before the clip at
                            // index 5; 5 or fewer clips add no null.
                            if ((i % 10) == 5 && !(i == 0)) {
                                searchResults.add(null);
                            }
                            searchResults.add(clipResponse.getMessages().get(i));
                        }
                        // notifyDataSetChanged rebinds every row, not just the new ones.
                        videoAdapter.setItems(searchResults);
                        videoAdapter.notifyDataSetChanged();
                        loadingMore = false;
                    } else {
                        Toast.makeText(hostActivity, "No More videos Found", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ClipResponse> call, Throwable t) {
                    page--;
                    loadingMore = false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * loadSearchPage replaces it on each parsed response and stores it here, so the scroll
     * listener reads the attached manager.
     */
    private StaggeredGridLayoutManager layoutManager;
    /**
     * page starts at 1, the scroll listener increments it and pull-to-refresh resets it.
     */
    private int page = 1;
    private int visibleCount;
    private int totalCount;
    /**
     * Set when a page request starts; blocks further triggers until searchVideos clears it.
     */
    private boolean loadingMore = false;
    private int firstVisibleItem;

    private void setupRecyclerView() {
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Worked case: with 6 attached children and 30 items, a page starts once the first
                // visible position reaches 24, since 6 + 24 >= 30.
                visibleCount = layoutManager.getChildCount();
                totalCount = layoutManager.getItemCount();

                // Null lets the manager allocate one position per span; only span 0 is compared.
                int[] firstVisibleItems = layoutManager.findFirstVisibleItemPositions(null);
                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisibleItem = firstVisibleItems[0];
                }
                if (!loadingMore) {
                    // Same trigger as in MVMainActivity. loadingMore stays set until a successful
                    // searchVideos response or a failed request.
                    if ((visibleCount + firstVisibleItem) >= totalCount) {
                        loadingMore = true;
                        page++;
                        progressLayout.setVisibility(View.VISIBLE);
                        // The request is sent after 100 ms on the main looper, and progressLayout
                        // hides right after it is enqueued rather than when the response comes.
                        new Handler(getMainLooper()).postDelayed(() -> {
                            searchVideos(query);
                            progressLayout.setVisibility(View.GONE);
                        }, 100);
                    }
                }
            }
        });

        // Offline, only the loading animation plays; pull-to-refresh still calls loadSearchPage.
        boolean isConnected = AppUtils.isNetworkConnected(hostActivity);
        if (isConnected) {
            lottieLoading.setVisibility(View.GONE);
            lottieLoading.pauseAnimation();
            loadSearchPage(query);

        } else {
            lottieLoading.setVisibility(View.VISIBLE);
            lottieLoading.playAnimation();
        }

    }

    /**
     * Starts a fresh searchResults list and rebuilds the adapter and layout manager, so unlike
     * searchVideos it does not append. A null body throws after the views have already been
     * switched. The catch shows a message, and the previous adapter stays attached.
     */
    public void loadSearchPage(String query) {
        progressLayout.setVisibility(View.VISIBLE);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("app", "com.pelvidor.clipsforbgmi");
        jsonObject.addProperty("search", query);
        jsonObject.addProperty("page", page);
        try {
            // Uses getCatVideo with a "search" field; it posts to the same path as
            // getSearchedVideo.
            ApiClient.getService().getCatVideo(jsonObject).enqueue(new Callback<ClipResponse>() {
                @Override
                public void onResponse(Call<ClipResponse> call, Response<ClipResponse> response) {
                    try {
                        ClipResponse clipResponse = response.body();
                        noDataLayout.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // A fresh list means any page searchVideos appended earlier is dropped,
                        // even without a refresh.
                        searchResults = new ArrayList<>();

                        // Same placeholder rule as searchVideos, but into the new list: 12 clips
                        // give 13 entries.
                        for (int i = 0; i < clipResponse.getMessages().size(); i++) {
                            if ((i % 10) == 5 && !(i == 0)) {
                                searchResults.add(null);
                            }
                            searchResults.add(clipResponse.getMessages().get(i));
                        }
                        // A new manager has no saved scroll position, so the grid starts again
                        // from the top.
                        videoAdapter = new VideoAdapter(hostActivity, searchResults);
                        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(videoAdapter);


                    } catch (Exception ignored) {
                        Toast.makeText(hostActivity, "No Data found", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ClipResponse> call, Throwable t) {
                    // loadingMore and page are left as they are.
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(hostActivity, "No Data found", Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * When opened from a notification, back finishes this screen and starts MainActivity instead
     * of returning to the previous screen. NEW_TASK with CLEAR_TASK starts that MainActivity as
     * the root of a fresh task.
     */
    @Override
    public void onBackPressed() {
        if (fromNotification) {
            finish();
            startActivity(new Intent(hostActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_mv);

        initViews();
        hostActivity = this;
        AppUtils.initAds(this);
        AppUtils.loadBannerAd(this, adContainer, adView);

        Intent intent = getIntent();
        // requireNonNull throws when extras exist without tag_search, for example an intent
        // carrying only notify.
        if (intent.getExtras() != null) {
            // The label shows the raw value while query holds it trimmed, so "  maps " displays
            // with its spaces but is sent as "maps".
            searchTermView.setText(intent.getStringExtra("tag_search"));
            query = Objects.requireNonNull(intent.getStringExtra("tag_search")).trim();
            fromNotification = intent.getBooleanExtra("notify", false);
            if (fromNotification) {
                Toast.makeText(hostActivity, "Create Video Status With Your Photos.", Toast.LENGTH_SHORT).show();
            }
        }
        // Refresh discards the current results and reloads from page 1.
        swipeRefresh.setOnRefreshListener(() -> {
            searchResults = new ArrayList<>();
            page = 1;
            loadSearchPage(query);
            // Called right after enqueueing, so the spinner stops before the response arrives.
            swipeRefresh.setRefreshing(false);
        });
        // Both branches match onBackPressed, which repeats the fromNotification check.
        backButton.setOnClickListener(v -> {
            if (fromNotification) {
                finish();
                startActivity(new Intent(hostActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                onBackPressed();
            }
        });

        // Runs last so query and fromNotification are already set when the first page is
        // requested.
        setupRecyclerView();
    }
}
