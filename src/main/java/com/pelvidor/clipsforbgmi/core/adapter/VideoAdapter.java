/*
 * Works like PathAdapter, but for ClipDto items: a null entry in clips becomes an ad row filled by
 * NativeAdRenderer, and any other entry becomes a clip row showing its thumbnail through Glide and
 * its title. Rows have no click handling here. setItems swaps the list by replacing the reference
 * only.
 */
package com.pelvidor.clipsforbgmi.core.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdLayout;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.ads.NativeAdRenderer;
import com.pelvidor.clipsforbgmi.api.model.ClipDto;

import java.util.ArrayList;

/**
 * MV maker clips with their thumbnail and title. A null entry is a slot for a native ad.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    ArrayList<ClipDto> clips;

    private static final int CLIP_VIEW_TYPE = 0;
    private static final int AD_VIEW_TYPE = 1;

    public VideoAdapter(Activity activity, ArrayList<ClipDto> clips) {
        this.activity = activity;
        this.clips = clips;
        initAds();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, clips [c1, c2, null] gives the types 0, 0, 1, so the third row is an ad.
        return clips.get(position) == null ? AD_VIEW_TYPE : CLIP_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == AD_VIEW_TYPE) {
            View adView = LayoutInflater.from(activity).inflate(R.layout.ad_view, parent, false);
            return new AdViewHolder(adView);
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.item_clip, parent, false);
        return new ClipViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ClipViewHolder) {
            ClipViewHolder clipHolder = (ClipViewHolder) holder;
            ClipDto clip = clips.get(position);
            // Glide loads the thumbnail asynchronously and cancels any earlier load for a recycled
            // view.
            Glide.with(activity).load(clip.getThumbnail()).into(clipHolder.thumb);
            // Concatenating with "" shows "null" when a clip has no title.
            clipHolder.title.setText("" + clip.getTitle());
        } else if (holder instanceof AdViewHolder) {
            // A fresh ad request is made each time an ad row is bound.
            NativeAdRenderer.loadCustomAd(activity, ((AdViewHolder) holder).nativeAdContainer, position);
        }
    }

    @Override
    public int getItemCount() {
        return clips.size();
    }

    /**
     * Does not notify the RecyclerView, so the caller must call notifyDataSetChanged for the new
     * list to appear; the given list itself is kept, so later changes to it show up on the next
     * refresh.
     */
    public void setItems(ArrayList<ClipDto> clips) {
        this.clips = clips;
    }

    /**
     * Runs from the constructor, once for each new adapter.
     */
    public void initAds() {
        AudienceNetworkAds.initialize(activity);
    }

    public class ClipViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumb;
        private final TextView title;

        public ClipViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.clip_thumb);
            title = view.findViewById(R.id.clip_title);
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        public NativeAdLayout nativeAdContainer;

        public AdViewHolder(View itemView) {
            super(itemView);
            nativeAdContainer = itemView.findViewById(R.id.fb_native_ad_container);
        }
    }
}
