/*
 * Binds each CategoryVideos to a row that holds its name and a horizontal RecyclerView. Each bind
 * gives that inner list a new PreviewCardAdapter over the category's videos, so a recycled row
 * shows the cards of its new category rather than the old ones. The inner layout manager is set
 * only once per holder, in its constructor.
 */
package com.pelvidor.clipsforbgmi.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.model.CategoryVideos;

import java.util.List;

/**
 * One row per category: its name over a horizontal list of preview cards of its videos.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    Activity activity;
    List<CategoryVideos> categories;

    public CategoryAdapter(Activity activity, List<CategoryVideos> categories) {
        this.activity = activity;
        this.categories = categories;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        CategoryVideos category = categories.get(position);
        // Concatenating with "" turns a null name into the text "null".
        holder.categoryName.setText("" + category.getName());
        holder.videoList.setAdapter(new PreviewCardAdapter(activity, category.getVideos()));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView categoryName;
        private final RecyclerView videoList;

        public CategoryViewHolder(View view) {
            super(view);
            categoryName = view.findViewById(R.id.category_name);
            videoList = view.findViewById(R.id.category_videos);
            // Set once here rather than in onBindViewHolder, because the holder and its layout
            // manager are reused across binds.
            videoList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        }
    }
}
