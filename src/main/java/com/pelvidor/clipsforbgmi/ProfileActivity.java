/*
 * Shows one user's profile screen. The intent supplies the avatar URL, id and name; loadProfile
 * then fetches the bio and Instagram link, and loadVideos fetches the first page of that user's
 * videos into a three-column staggered grid. The shared videos list backs the adapter and is also
 * handed whole to VideoListActivity when an item is tapped. Scrolling to the end raises page and
 * calls loadNextPage, and isLoading stops requests from overlapping. A pull-to-refresh clears the
 * list, resets page to 1 and loads again.
 */
package com.pelvidor.clipsforbgmi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.pelvidor.clipsforbgmi.adapter.VideoListAdapter;
import com.pelvidor.clipsforbgmi.api.ApiClient;
import com.pelvidor.clipsforbgmi.model.UserProfile;
import com.pelvidor.clipsforbgmi.model.VideoItem;
import com.pelvidor.clipsforbgmi.util.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    private Activity activity;
    private RecyclerView recyclerView;
    private CircleImageView profileImage;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private TextView noResultText;
    private TextView userNameView;
    private String userId = "";
    /**
     * True from the moment a next-page load is scheduled until its callback returns, so the scroll
     * listener does not queue a second request while one is pending.
     */
    private boolean isLoading = false;
    /**
     * One-based page number sent to the server. It is raised before each next-page request and
     * lowered again when that request fails, so the following scroll asks for the same page.
     */
    private int page = 1;
    StaggeredGridLayoutManager layoutManager;
    /**
     * Refreshed on every scroll event and compared to decide whether the end of the list is on
     * screen.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;

    /**
     * Shared by the adapter and the click handler, which sends the whole list to
     * VideoListActivity. Refresh clears it in place rather than replacing it, so every holder
     * keeps the same reference.
     */
    ArrayList<VideoItem> videos = new ArrayList<>();
    InterstitialAd interstitialAd;
    VideoListAdapter adapter;

    private TextView bioText, instaText, nameText;
    private ImageView backButton;

    /**
     * Closes this screen and returns to whichever activity started it.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();

    }

    /**
     * Requests the current page of this user's videos and hands the response and the shared list
     * to mapResponseToItems. It then refreshes the adapter, which must already exist from
     * loadVideos. The caller has already incremented page and set isLoading.
     */
    private void loadNextPage() {
        ApiClient.getService()
                .getUserVideos(page, userId, "user-videos", AppUtils.getAndroidId(activity)).enqueue(new Callback<List<VideoItem>>() {
            @Override
            public void onFailure(Call<List<VideoItem>> call, Throwable t) {
                progressBar.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(false);
                isLoading = false;
                // Undoes the increment made by the scroll listener, so the failed page is
                // requested again on the next scroll.
                page--;
            }

            @Override
            public void onResponse(Call<List<VideoItem>> call, Response<List<VideoItem>> response) {
                // A successful HTTP code with a null body falls to the else branch and is treated
                // like a failed page.
                if (response.isSuccessful() && response.body() != null) {
                    swipeRefresh.setRefreshing(false);

                    AppUtils appUtils = new AppUtils();
                    appUtils.mapResponseToItems(response, videos);

                    adapter.setVideos(videos);
                    adapter.notifyDataSetChanged();
                    isLoading = false;
                    swipeRefresh.setRefreshing(false);

                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    Toast.makeText(activity, "error occured", Toast.LENGTH_SHORT).show();
                    isLoading = false;
                    page--;
                }
            }
        });
    }

    private void findViews() {
        userNameView = findViewById(R.id.user_name);
        recyclerView = findViewById(R.id.recyclerview);
        profileImage = findViewById(R.id.user_profile);
        swipeRefresh = findViewById(R.id.swiperefresh);
        progressBar = findViewById(R.id.progressBar);
        noResultText = findViewById(R.id.tv_NoResult);
        backButton = findViewById(R.id.back);
        nameText = findViewById(R.id.user_nameText);
        bioText = findViewById(R.id.user_bio);
        instaText = findViewById(R.id.user_insta);
    }

    //Function to load Ads
    public void loadInterstitialAd() {
        // The Audience Network SDK is initialised before the InterstitialAd is created and loaded.
        // Every listener callback below is left empty.
        AudienceNetworkAds.initialize(activity);
        interstitialAd = new InterstitialAd(activity, getString(R.string.fb_mv_interstitial));
        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(new InterstitialAdListener() {
                            @Override
                            public void onInterstitialDisplayed(Ad ad) {

                            }

                            @Override
                            public void onInterstitialDismissed(Ad ad) {

                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {

                            }

                            @Override
                            public void onAdLoaded(Ad ad) {

                            }

                            @Override
                            public void onAdClicked(Ad ad) {

                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {

                            }
                        })
                        .build());
    }

    /**
     * Builds a fresh adapter over the shared list and attaches it. loadVideos calls this after
     * each successful first-page load, so a refresh replaces the adapter instead of reusing it.
     */
    public void setupVideoList() {
        adapter = new VideoListAdapter(activity, videos);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        //Video Item Click Event
        adapter.setOnItemClickListener((position, item, view) ->
        {
            Intent i = new Intent(activity, VideoListActivity.class);
            i.putExtra("position", position);
            // The whole shared list goes as one extra, together with the tapped position, so the
            // player can open at that item.
            i.putExtra("mdata", videos);
            activity.startActivity(i);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while this profile is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_profile);
        findViews();
        // Must be set before loadInterstitialAd, Glide and the network calls below, since they all
        // use this field as their Context.
        activity = this;
        noResultText.setText("No Videos Found.");
        loadInterstitialAd();
        //Display the user passed in the intent
        Intent intent = getIntent();
        if (intent != null) {
            String profileUrl = intent.getStringExtra("userProfile");
            // May be null if the extra is missing. The blank check below then skips the profile
            // request, but loadVideos still sends whatever userId holds.
            userId = intent.getStringExtra("userId");
            String userName = intent.getStringExtra("userName");
            Glide.with(activity).load(profileUrl).placeholder(R.drawable.logo).into(profileImage);
            // A missing or empty name falls back to the app name on both name views.
            if (userName != null && !userName.isEmpty()) {
                userNameView.setText("" + userName);
                nameText.setText(userName);
            } else {
                userNameView.setText(getString(R.string.app_name));
                nameText.setText(getString(R.string.app_name));
            }
            if (!AppUtils.isNullOrBlank(userId)) {
                loadProfile(userId);
            }

        }

        backButton.setOnClickListener(view -> onBackPressed());

        //Create Recycler view
        layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        // Passing 0 turns off the layout manager's gap handling, so items are not reshuffled to
        // fill holes between columns.
        layoutManager.setGapStrategy(0);
        recyclerView.setLayoutManager(layoutManager);

        // RecyclerView Item Scroll Listner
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
                // One position comes back per column, and only the first column's entry is used.
                firstVisibleItems = layoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    firstVisibleItem = firstVisibleItems[0];
                }
                if (!isLoading) {
                    // Example: with 12 items loaded, 6 attached children and first visible
                    // position 6, 6 + 6 >= 12 starts a load.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                        isLoading = true;

                        page = page + 1;
                        progressBar.setVisibility(View.VISIBLE);
                        // Created on the UI thread inside the scroll callback, so the request runs
                        // on that thread after a 100 ms delay.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                loadNextPage();
                                // loadNextPage only enqueues the call, so the bar is hidden here
                                // right after the request starts.
                                progressBar.setVisibility(View.GONE);

                            }
                        }, 100);

                    }
                }
            }
        });

        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorAccent));
        swipeRefresh.setProgressViewOffset(false, 0, 200);
        // Shows the refresh spinner for the initial load started at the end of onCreate. Every
        // loadVideos outcome turns it off again.
        swipeRefresh.setRefreshing(true);

        swipeRefresh.setOnRefreshListener(() ->
        {

            // Clearing in place and resetting page to 1 makes the reload start over from an empty
            // list on the first page.
            videos.clear();
            adapter.notifyDataSetChanged();
            isLoading = false;
            page = 1;
            new Handler().postDelayed(() ->
                    loadVideos(), 10);
        });

        loadVideos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Handles the toolbar's Up button the same way as the back button. Any other menu item is
        // left unhandled by returning false.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Loads the current page (1 on first load and after refresh) into the shared list and rebuilds
     * the adapter through setupVideoList. Without a connection it shows the no-internet dialog and
     * sends no request.
     */
    public void loadVideos() {
        if (AppUtils.isNetworkConnected(activity)) {
            ApiClient.getService()
                    .getUserVideos(page, userId, "user-videos", AppUtils.getAndroidId(activity)).enqueue(new Callback<List<VideoItem>>() {
                @Override
                public void onFailure(Call<List<VideoItem>> call, Throwable t) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // A network failure shows the empty-result text even when videos already holds
                    // items.
                    noResultText.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                }

                @Override
                public void onResponse(Call<List<VideoItem>> call, Response<List<VideoItem>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        swipeRefresh.setRefreshing(false);

                        AppUtils appUtils = new AppUtils();
                        appUtils.mapResponseToItems(response, videos);
                        setupVideoList();
                        progressBar.setVisibility(View.INVISIBLE);
                        isLoading = false;
                    } else {
                        swipeRefresh.setRefreshing(false);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    // Runs after both success and HTTP error, so the empty message always follows
                    // the list's current size.
                    if (videos.size() == 0) {
                        noResultText.setVisibility(View.VISIBLE);
                    } else {
                        noResultText.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            AppUtils.showNoInternetDialog(activity);
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Fetches the profile record for userId and fills the bio and Instagram views from the first
     * element of the returned list. An empty list leaves both views unchanged.
     */
    public void loadProfile(String userId) {
        ApiClient.getService()
                .getProfile(userId, "profile").enqueue(new Callback<List<UserProfile>>() {
            @Override
            public void onFailure(Call<List<UserProfile>> call, Throwable t) {
                // On failure the Instagram link is hidden and the bio view keeps its layout
                // default.
                instaText.setVisibility(View.GONE);

            }

            @Override
            public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    String bio = response.body().get(0).getBio();
                    final String insta = response.body().get(0).getInstaUrl();
                    try {
                        if (!AppUtils.isNullOrBlank(bio)) {
                            bioText.setText("" + bio);
                        } else {
                            bioText.setText("No Bios");
                        }
                        if (!AppUtils.isNullOrBlank(insta)) {
                            instaText.setText("" + insta);
                            instaText.setVisibility(View.VISIBLE);
                        } else {
                            instaText.setVisibility(View.GONE);
                        }

                        // The listener captures insta and applies ensureHttpPrefix before parsing
                        // it. The listener is attached even when the link view is hidden.
                        instaText.setOnClickListener(v -> {
                            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(AppUtils.ensureHttpPrefix(insta)), "text/plain"));

                        });
                    } catch (Exception e) {
                        // Exceptions thrown while filling the views are only logged.
                        e.printStackTrace();
                    }

                }

            }

        });
    }
}
