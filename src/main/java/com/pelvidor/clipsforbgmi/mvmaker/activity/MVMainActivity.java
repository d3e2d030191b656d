/*
 * Shows a horizontal row of categories above a paged two-column grid of clips, both fetched
 * through SwUserService. setupVideoList adds the scroll listener and, when online, starts
 * loadCategories and the first loadVideos. After that, reaching the end of the grid increments
 * page and calls loadMoreVideos, and pull-to-refresh clears the list and calls loadVideos again.
 * These paths share videos, page, loadingMore and the adapter, and loadMoreVideos relies on the
 * adapter a successful loadVideos creates. Tapping a category opens MVSearchActivity rather than
 * changing this grid.
 */
package com.pelvidor.clipsforbgmi.mvmaker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.core.adapter.CategoryAdapter;
import com.pelvidor.clipsforbgmi.core.adapter.VideoAdapter;
import com.pelvidor.clipsforbgmi.api.model.CategoryResponse;
import com.pelvidor.clipsforbgmi.api.model.ClipDto;
import com.pelvidor.clipsforbgmi.api.model.ClipResponse;
import com.pelvidor.clipsforbgmi.mvmaker.Retrofit.ApiClient;
import com.pelvidor.clipsforbgmi.util.AppUtils;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MVMainActivity extends AppCompatActivity {

    private StaggeredGridLayoutManager gridLayoutManager;
    /**
     * One list for the whole screen: each VideoAdapter is built on it and every clip response
     * appends to it, with null placeholders between clips.
     */
    private final ArrayList<ClipDto> videos = new ArrayList<>();
    private VideoAdapter videoAdapter;

    private SwipeRefreshLayout swipeRefresh;
    private LottieAnimationView lottieLoading;
    private LinearLayout progressLayout;
    private LinearLayout noDataLayout = null;
    private RecyclerView categoryList = null;
    private RecyclerView videoList = null;


    private Activity hostActivity;
    /**
     * Nothing in this class reassigns it, so refresh and paging always ask for Latest.
     */
    private String selectedCategory = "Latest";

    private ImageView backButton;

    private AdView adView;
    private LinearLayout adContainer;

    private LottieAnimationView lottieNoData;

    /**
     * Copies an asset into the cache directory under the same file name in 1024-byte chunks,
     * overwriting any earlier copy. Any exception is caught and ignored, so a missing asset leaves
     * no file and no message.
     */
    private void copyAssetToCache(String filename) {
        String outDirectory;
        AssetManager assetManager = getAssets();

        InputStream input;
        OutputStream output;

        try {
            input = assetManager.open(filename);
            outDirectory = String.valueOf(getCacheDir());
            output = new FileOutputStream(outDirectory + "/" + filename);

            byte[] buffer = new byte[1024];
            int read;

            // read returns -1 at the end of the stream; writing only the bytes read keeps a short
            // last chunk from adding stale buffer bytes.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            input.close();
            output.flush();
            output.close();
        } catch (Exception e) {
        }

    }

    /**
     * Must run after setContentView, since each lookup searches the inflated layout; onCreate and
     * setupVideoList use these views.
     */
    private void initViews() {
        swipeRefresh = findViewById(R.id.refreshLayout);
        lottieLoading = findViewById(R.id.animationView);
        progressLayout = findViewById(R.id.progreee);
        noDataLayout = findViewById(R.id.no_data);
        videoList = findViewById(R.id.all_videos);
        categoryList = findViewById(R.id.all_category);
        adContainer = findViewById(R.id.fb_container);
        lottieNoData = findViewById(R.id.lottiAnimationNodata);
        backButton = findViewById(R.id.back);

        adView = findViewById(R.id.adView);
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_mv);

        hostActivity = this;
        // Views are looked up before the ad calls and listeners below, which use adContainer,
        // adView and backButton.
        initViews();


        AppUtils.initAds(this);
        AppUtils.loadBannerAd(this, adContainer, adView);
        lottieNoData.playAnimation();
        backButton.setOnClickListener(v -> onBackPressed());

        // A VM policy built with no detections replaces the process-wide one, so no VM checks are
        // reported.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Runs on the main thread on each onCreate and rewrites blankimage.jpg in the cache.
        copyAssetToCache("blankimage.jpg");

        // Refresh clears the shared list first so the reload does not append to old clips, and
        // restarts from page 1. Before the first clips arrive there is no adapter to notify yet.
        swipeRefresh.setOnRefreshListener(() -> {
            videos.clear();
            page = 1;
            if (videoAdapter != null) {
                videoAdapter.notifyDataSetChanged();
            }
            loadVideos(selectedCategory);
            // The request is only enqueued at this point, so the spinner stops before the response
            // arrives.
            swipeRefresh.setRefreshing(false);
        });

        // Called last, after the views and refresh listener are ready, because it may start the
        // first loads.
        setupVideoList();

    }


    /**
     * Asks for categories with cat fixed to Latest. A null body or empty list shows noDataLayout;
     * onFailure does nothing, so the row stays empty until the activity is created again, because
     * refresh reloads clips only.
     */
    private void loadCategories() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("app", "com.pelvidor.clipsforbgmi");
        jsonObject.addProperty("cat", "Latest");

        ApiClient.getService().getAllCategory(jsonObject).enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                CategoryResponse categoryResponse = response.body();

                if (categoryResponse != null && categoryResponse.getMessages() != null && !categoryResponse.getMessages().isEmpty()) {
                    noDataLayout.setVisibility(View.GONE);

                    CategoryAdapter adapter = new CategoryAdapter(hostActivity, categoryResponse.getMessages());
                    // One span in horizontal orientation lays the categories out as a single
                    // scrolling row.
                    categoryList.setLayoutManager(new GridLayoutManager(hostActivity, 1, RecyclerView.HORIZONTAL, false));
                    categoryList.setAdapter(adapter);

                    adapter.setOnItemClickListener((position, messages) -> {
                        // The tap opens MVSearchActivity with the name as "tag_search"; this
                        // screen's list, its paging and its refresh stay on selectedCategory.
                        String category = messages.get(position).getCategory();

                        startActivity(new Intent(hostActivity, MVSearchActivity.class)
                                .putExtra("tag_search", category));

                    });
                } else {
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
            }
        });

    }

    /**
     * Page number sent with each clip request: starts at 1, the scroll listener increments it, a
     * failed loadMoreVideos decrements it and refresh resets it.
     */
    private int page = 1;
    private int visibleCount;
    private int totalCount;
    /**
     * Set when the scroll listener starts a page request, blocking further triggers until
     * loadMoreVideos clears it.
     */
    private boolean loadingMore = false;
    private int firstVisibleItem;

    /**
     * Appends the next page to videos and reuses videoAdapter, so loadVideos must already have
     * created it. loadingMore is cleared on a successful response with a body, and on a failure,
     * which also steps page back so that the next scroll asks for the same page. After an
     * unsuccessful response or an empty body, no further page is requested.
     */
    private void loadMoreVideos(String selectedCategory) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("app", "com.pelvidor.clipsforbgmi");
        jsonObject.addProperty("cat", selectedCategory);
        jsonObject.addProperty("page", page);
        // The catch covers building and enqueueing only; the callbacks run later, on the main
        // thread, outside it.
        try {
            ApiClient.getService().getCatVideo(jsonObject).enqueue(new Callback<ClipResponse>() {
                @Override
                public void onResponse(Call<ClipResponse> call, Response<ClipResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        ClipResponse clipResponse = response.body();
                        noDataLayout.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);

                        videoList.setVisibility(View.VISIBLE);

                        // A null goes before the clip at each index ending in 5: a page of 12
                        // clips adds 13 entries, a page of 16 adds 18, and a page of 5 or fewer
                        // adds no null.
                        for (int i = 0; i < clipResponse.getMessages().size(); i++) {
                            if ((i % 10) == 5) {
                                videos.add(null);
                            }
                            videos.add(clipResponse.getMessages().get(i));
                        }

                        // notifyDataSetChanged rebinds every row rather than only the appended
                        // ones.
                        videoAdapter.setItems(videos);
                        videoAdapter.notifyDataSetChanged();

                        loadingMore = false;

                    } else {
                        Toast.makeText(hostActivity, "No video found", Toast.LENGTH_SHORT).show();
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

    private void setupVideoList() {
        // Two columns in a vertical staggered grid; loadVideos replaces this manager on each
        // success and stores it back into gridLayoutManager, which the listener reads.
        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        videoList.setLayoutManager(gridLayoutManager);
        videoList.setHasFixedSize(true);

        videoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Worked case: 8 attached children, 40 items and a first visible position of 32
                // give 8 + 32 >= 40, which starts the next page; at 20 it would not.
                visibleCount = gridLayoutManager.getChildCount();
                totalCount = gridLayoutManager.getItemCount();

                // Passing null lets the manager allocate one slot per span; only the first span's
                // position is used.
                int[] firstVisibleItems = gridLayoutManager.findFirstVisibleItemPositions(null);
                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisibleItem = firstVisibleItems[0];
                }
                if (!loadingMore) {
                    // loadingMore blocks a second request until the pending one ends. page is
                    // incremented before the request, so the request uses the new value.
                    if ((visibleCount + firstVisibleItem) >= totalCount) {
                        loadingMore = true;
                        page++;
                        progressLayout.setVisibility(View.VISIBLE);
                        // The request starts after 100 ms on the main looper, and progressLayout
                        // is hidden as soon as it is enqueued, not when the response comes.
                        new Handler(getMainLooper()).postDelayed(() -> {
                            loadMoreVideos(selectedCategory);
                            progressLayout.setVisibility(View.GONE);
                        }, 100);
                    }
                }
            }
        });

        // Offline, only the loading animation plays; nothing here retries, though pull-to-refresh
        // still calls loadVideos.
        boolean isConnected = AppUtils.isNetworkConnected(hostActivity);
        if (isConnected) {
            lottieLoading.setVisibility(View.GONE);
            lottieLoading.pauseAnimation();
            loadCategories();
            loadVideos("Latest");
        } else {
            lottieLoading.setVisibility(View.VISIBLE);
            lottieLoading.playAnimation();
        }
    }

    /**
     * Builds a new adapter and layout manager on each successful response. videos is not cleared
     * here, so the refresh path clears it first. The request uses the current page, which the
     * refresh path resets to 1.
     */
    public void loadVideos(String selectedCategory) {
        // Hidden again on success or failure; an unsuccessful response or null body only shows a
        // toast and leaves it showing.
        progressLayout.setVisibility(View.VISIBLE);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("app", "com.pelvidor.clipsforbgmi");
        jsonObject.addProperty("cat", selectedCategory);
        jsonObject.addProperty("page", page);
        try {
            ApiClient.getService().getCatVideo(jsonObject).enqueue(new Callback<ClipResponse>() {
                @Override
                public void onResponse(@NonNull Call<ClipResponse> call, Response<ClipResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        ClipResponse clipResponse = response.body();
                        noDataLayout.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);

                        videoList.setVisibility(View.VISIBLE);

                        // Same null rule as loadMoreVideos: 12 clips add 13 entries.
                        for (int i = 0; i < clipResponse.getMessages().size(); i++) {
                            if ((i % 10) == 5) {
                                videos.add(null);
                            }
                            videos.add(clipResponse.getMessages().get(i));
                        }

                        // A new layout manager has no saved scroll state, so the grid is laid out
                        // again from the top; storing it in gridLayoutManager keeps the scroll
                        // listener reading the attached manager.
                        videoAdapter = new VideoAdapter(hostActivity, videos);
                        gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                        videoList.setLayoutManager(gridLayoutManager);
                        videoList.setAdapter(videoAdapter);

                    } else {
                        Toast.makeText(hostActivity, "No Data found", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ClipResponse> call, Throwable t) {
                    // loadingMore is untouched here; only the scroll path sets it.
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(hostActivity, "No Data found", Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
