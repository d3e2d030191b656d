/*
 * Shows search results for the tag passed as the "tag_search" extra in a two-column staggered
 * grid. searchVideos loads the first page and builds the adapter over the shared videos list.
 * Scrolling to the end raises page, and loadMoreResults adds the next page through the same
 * adapter. A pull-to-refresh clears the list, resets page to 1 and reloads through
 * loadMoreResults, first creating the adapter if none exists; isLoading keeps these paths from
 * overlapping.
 */
package com.pelvidor.clipsforbgmi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvidor.clipsforbgmi.ads.PrefsHelper;
import com.pelvidor.clipsforbgmi.adapter.VideoListAdapter;
import com.pelvidor.clipsforbgmi.api.ApiClient;
import com.pelvidor.clipsforbgmi.model.VideoItem;
import com.pelvidor.clipsforbgmi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity {
    private Activity activity;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    private ImageView backButton;
    private TextView titleText;

    StaggeredGridLayoutManager layoutManager;
    VideoListAdapter adapter;
    int page = 1;
    ArrayList<VideoItem> videos = new ArrayList<>();
    /**
     * Set by the scroll listener before a load and cleared only on a successful response.
     */
    private boolean isLoading = false;
    private String searchTag = "";

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerview);
        progressBar = findViewById(R.id.progressBar);
        swipeRefresh = findViewById(R.id.swiperefresh);
        backButton = findViewById(R.id.img_back);
        titleText = findViewById(R.id.tt_cat_name);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorTheme));
        setContentView(R.layout.activity_search);
        findViews();
        backButton.setOnClickListener(v -> onBackPressed());
        activity = this;
        // Must run before searchVideos reads from PrefsHelper.
        PrefsHelper.init(this);
        Intent intent = getIntent();
        // Without extras no search runs and the title stays unset, so the list stays empty until a
        // refresh.
        if (intent.getExtras() != null) {
            searchTag = intent.getStringExtra("tag_search");
            // The request is only enqueued here. Its callback runs after onCreate returns, by
            // which point the layout manager below is attached.
            searchVideos(searchTag);
            titleText.setText(searchTag);
        }

        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();

                int[] firstVisibleItems = null;
                firstVisibleItems = layoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisibleItem = firstVisibleItems[0];
                }
                if (!isLoading) {

                    // Example: with 20 items loaded, 8 attached children and first visible
                    // position 12, 8 + 12 >= 20 starts a load. Only the first column's
                    // first-visible position is used.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {

                        isLoading = true;
                        page++;
                        progressBar.setVisibility(View.VISIBLE);
                        // Tied to the main looper, so the delayed load and the progress bar change
                        // run on the UI thread 100 ms later.
                        Handler handler = new Handler(getMainLooper());
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                loadMoreResults(searchTag);
                                // loadMoreResults only enqueues its call, so the bar is hidden
                                // here while the request is still in flight.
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

        swipeRefresh.setOnRefreshListener(() ->
        {
            videos.clear();
            // The adapter is created here when the first search never succeeded or never ran,
            // since notifyDataSetChanged below needs one.
            if (adapter == null) {
                setupAdapter();
            }
            adapter.notifyDataSetChanged();
            isLoading = false;
            page = 1;
            // Refresh reloads page 1 through loadMoreResults, which keeps the existing adapter
            // instead of rebuilding it.
            new Handler(getMainLooper()).postDelayed(() -> {
                loadMoreResults(searchTag);
            }, 100);
        });
    }

    /**
     * Fetches the current page for searchTag and, on success, builds a new adapter over the shared
     * list. Any failure shows a toast and hides both progress indicators.
     */
    public void searchVideos(String searchTag) {
        ApiClient.getService().getSearchResult(page, AppUtils.getAndroidId(activity), "search", searchTag, PrefsHelper.getString(""))
                .enqueue(new Callback<List<VideoItem>>() {
                    @Override
                    public void onFailure(Call<List<VideoItem>> call, Throwable t) {
                        Toast.makeText(activity, "No Video Found", Toast.LENGTH_SHORT).show();
                        swipeRefresh.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(Call<List<VideoItem>> call, Response<List<VideoItem>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            AppUtils appUtils = new AppUtils();
                            appUtils.mapResponseToItems(response, videos);

                            setupAdapter();
                            swipeRefresh.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                            isLoading = false;
                        } else {
                            Toast.makeText(activity, "No Video Found", Toast.LENGTH_SHORT).show();
                            swipeRefresh.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                        }

                    }
                });
    }

    /**
     * Fetches the current page and passes the updated list to the existing adapter, which must
     * already be set. On a failure or an unsuccessful response isLoading stays true, so scrolling
     * starts no further loads until a refresh resets it. Page is not rolled back.
     */
    public void loadMoreResults(String searchTag) {
        ApiClient.getService().getSearchResult(page, AppUtils.getAndroidId(activity), "search", searchTag, PrefsHelper.getString(""))
                .enqueue(new Callback<List<VideoItem>>() {
                    @Override
                    public void onFailure(Call<List<VideoItem>> call, Throwable t) {
                        Toast.makeText(activity, "Video list ended.", Toast.LENGTH_SHORT).show();
                        swipeRefresh.setRefreshing(false);

                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(Call<List<VideoItem>> call, Response<List<VideoItem>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            AppUtils appUtils = new AppUtils();
                            appUtils.mapResponseToItems(response, videos);
                            adapter.setVideos(videos);
                            swipeRefresh.setRefreshing(false);
                            isLoading = false;
                            progressBar.setVisibility(View.GONE);
                        }

                    }
                });

    }

    /**
     * Replaces any existing adapter. A tap opens VideoListActivity with the tapped position and
     * the whole shared list.
     */
    public void setupAdapter() {
        adapter = new VideoListAdapter(activity, videos);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        adapter.setOnItemClickListener((position, item, view) ->
        {
            Intent i = new Intent(activity, VideoListActivity.class);
            i.putExtra("position", position);
            i.putExtra("mdata", videos);
            activity.startActivity(i);

        });

    }

}
