/*
 * Shows up to five video thumbnails as preview cards. Tapping one opens VideoListActivity with the
 * tapped position and the whole video list. Row views are held in adapter fields rather than in
 * the holder, so bindViews must run before each bind uses them.
 */
package com.pelvidor.clipsforbgmi.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.VideoListActivity;
import com.pelvidor.clipsforbgmi.model.VideoItem;

import java.io.Serializable;
import java.util.List;

public class PreviewCardAdapter extends RecyclerView.Adapter<PreviewCardAdapter.CardViewHolder> {

    Activity activity;
    List<VideoItem> videos;

    public PreviewCardAdapter(Activity activity, List<VideoItem> videos) {
        this.activity = activity;
        this.videos = videos;
    }

    /**
     * These fields refer only to the most recently bound row. onBindViewHolder reassigns them from
     * the holder's view first, so the image load and click listener that follow target that row.
     */
    private ImageView itemImage;
    private LinearLayout clickView;

    private void bindViews(View view) {
        clickView = view.findViewById(R.id.view_click);
        itemImage = view.findViewById(R.id.itemImage);
    }


    @Override
    public int getItemCount() {
        // Caps the row count at five. For example, a list of 8 shows 5 cards and a list of 3 shows
        // 3.
        if (videos.size() >= 5) {
            return 5;
        } else {
            return videos.size();
        }
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, final int position) {
        bindViews(holder.itemView);
        final VideoItem video = videos.get(position);
        Glide.with(activity).load(video.getThumbImage()).into(itemImage);

        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, VideoListActivity.class);
                intent.putExtra("position", position);
                // The whole list is sent, not only the five shown, so position indexes the same
                // list on the next screen. The cast requires the list and every VideoItem in it to
                // be Serializable; otherwise writing the extra fails.
                intent.putExtra("mdata", (Serializable) videos);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(activity).inflate(R.layout.list_single_card, parent, false);
        return new PreviewCardAdapter.CardViewHolder(v);
    }


    public class CardViewHolder extends RecyclerView.ViewHolder {
        public CardViewHolder(View itemView) {
            super(itemView);
            // Fills the adapter fields when the holder is created; each bind overwrites them
            // again.
            bindViews(itemView);
        }
    }
}
