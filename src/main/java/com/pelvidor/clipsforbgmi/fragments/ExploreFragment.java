/*
 * Builds a browse screen of video rows, one row per category name, plus a search box that hands
 * its text to the search screen. onViewCreated binds the views, fills four names and calls
 * loadCategoryVideos for each; every successful callback appends a row to the shared categories
 * list and puts a new adapter over it, so rows appear in the order answers arrive, not in name
 * order. Pull-to-refresh empties both lists and, after a short delay on the main thread, refills
 * the names and requests them again. Whichever callback arrives sets the spinner and the not-found
 * view.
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.SearchActivity;
import com.pelvidor.clipsforbgmi.adapter.CategoryAdapter;
import com.pelvidor.clipsforbgmi.api.ApiClient;
import com.pelvidor.clipsforbgmi.ads.PrefsHelper;
import com.pelvidor.clipsforbgmi.model.CategoryVideos;
import com.pelvidor.clipsforbgmi.model.VideoItem;
import com.pelvidor.clipsforbgmi.util.AppUtils;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExploreFragment extends Fragment {
    /**
     * Rows the adapter shows: each successful category answer appends one, and refresh replaces
     * the list with a new one.
     */
    List<CategoryVideos> categories;
    Activity activity;
    /**
     * Null until the first successful answer, then rebuilt over the whole categories list on each
     * later one; refresh checks for null before notifying it.
     */
    CategoryAdapter adapter;
    private EditText searchBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Each name here becomes one request and at most one row.
     */
    private ArrayList<String> categoryNames;
    private LinearLayout notFoundLayout;
    private LottieAnimationView noDataAnimation;

    /**
     * Must run before any listener or request is set up, since the callbacks read these fields.
     */
    private void bindViews(View v) {
        refreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        recyclerView = v.findViewById(R.id.recyclerview);
        searchBar = v.findViewById(R.id.search_bar_edit_text);
        notFoundLayout = v.findViewById(R.id.ll_not_found);
        noDataAnimation = v.findViewById(R.id.lottiAnimationNodata);

    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_explore, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();
        bindViews(view);

        // Done before the first loadCategoryVideos, which reads a stored string from PrefsHelper
        // for every request.
        PrefsHelper.init(activity);
        categories = new ArrayList<>();
        categoryNames = new ArrayList<>();
        noDataAnimation.playAnimation();

        categoryNames.add("Trending");
        categoryNames.add("Latest");
        categoryNames.add("Most Viewed");
        categoryNames.add("Most liked");


        // The spinner shows from the start and stops on the first callback of any outcome, not
        // when all four answers are in.
        refreshLayout.setRefreshing(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing and notifying first empties the visible rows at once, before the new
                // requests are sent.
                categories.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                categoryNames.clear();
                // After 100 ms the names and rows become new lists, so adapters built by the
                // coming answers wrap the new categories list.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        categoryNames = new ArrayList<>();
                        categories = new ArrayList<>();

                        categoryNames.add("Trending");
                        categoryNames.add("Latest");
                        categoryNames.add("Most Viewed");
                        categoryNames.add("Most liked");


                        // All four requests are sent together, so their answers may arrive in any
                        // order.
                        for (int i = 0; i < categoryNames.size(); i++) {
                            loadCategoryVideos(categoryNames.get(i));
                        }
                    }
                }, 100);

            }
        });


        // The first load reuses the same four names set up above, and the spinner started above is
        // stopped by the first answer.
        for (int i = 0; i < categoryNames.size(); i++) {
            loadCategoryVideos(categoryNames.get(i));
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // Only the keyboard search action is handled: non-empty text opens SearchActivity with it
        // under tag_search, and empty text shows a toast. Returning true consumes that action
        // either way; other actions return false.
        searchBar.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String tag = searchBar.getText().toString();
                if (!tag.isEmpty()) {
                    startActivity(new Intent(activity, SearchActivity.class)
                            .putExtra("tag_search", tag));
                } else {
                    Toast.makeText(activity, R.string.enter_keyword, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            return false;
        });

    }


    /**
     * Each call adds at most one CategoryVideos. A failure or an unsuccessful response adds
     * nothing, so a failed category simply has no row.
     */
    public void loadCategoryVideos(String categoryName) {
        // Each call has its own list, so rows never share one video list.
        List<VideoItem> items = new ArrayList<>();


        // Always page 1 of the named category, sent with the device id, the fixed value search and
        // a string read from PrefsHelper.
        ApiClient.getService().getCategoriesVideos(1, AppUtils.getAndroidId(activity),
                "search", categoryName, PrefsHelper.getString("")).enqueue(new Callback<List<VideoItem>>() {
            @Override
            public void onFailure(@NotNull Call<List<VideoItem>> call, Throwable t) {
                refreshLayout.setRefreshing(false);
                // One failed category (or unsuccessful response) shows the not-found view even if
                // others succeed; a later success hides it again.
                notFoundLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(@NotNull Call<List<VideoItem>> call, @NotNull Response<List<VideoItem>> response) {
                // Success needs both a successful status and a non-null body; anything else takes
                // the not-found branch.
                if (response.isSuccessful() && response.body() != null) {

                    CategoryVideos categoryVideos = new CategoryVideos();
                    new AppUtils().mapResponseToItems(response, items);

                    categoryVideos.setName(categoryName);
                    categoryVideos.setVideos(items);

                    categories.add(categoryVideos);

                    // With four successful answers this runs four times, and the last adapter
                    // shows all four rows.
                    adapter = new CategoryAdapter(activity, categories);
                    recyclerView.setAdapter(adapter);
                    refreshLayout.setRefreshing(false);
                    notFoundLayout.setVisibility(View.GONE);
                } else {
                    refreshLayout.setRefreshing(false);
                    notFoundLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
