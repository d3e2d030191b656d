/*
 * Each entry of paths decides its own row: a file path gives a thumbnail row with a play icon, and
 * null gives an ad row. getItemViewType picks the type, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder either loads the thumbnail with Glide and makes a tap open the file
 * through a content URI, or asks NativeAdRenderer to fill the ad slot. Audience Network is
 * initialized when the adapter is created.
 */
package com.pelvidor.clipsforbgmi.core.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdLayout;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.ads.NativeAdRenderer;

import java.io.File;
import java.util.ArrayList;

/**
 * Thumbnails of video files; a tap opens the file in a video player. A null entry is a slot for a
 * native ad.
 */
public class PathAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    ArrayList<String> paths;

    private static final int FILE_VIEW_TYPE = 0;
    private static final int AD_VIEW_TYPE = 1;

    public PathAdapter(Activity activity, ArrayList<String> paths) {
        this.activity = activity;
        this.paths = paths;
        initAds();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, paths ["a.mp4", null, "b.mp4"] gives the types 0, 1, 0, so the middle row
        // is an ad.
        return paths.get(position) == null ? AD_VIEW_TYPE : FILE_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == AD_VIEW_TYPE) {
            View adView = LayoutInflater.from(activity).inflate(R.layout.ad_view, parent, false);
            return new AdViewHolder(adView);
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.items_file_view, parent, false);
        return new PathViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PathViewHolder) {
            PathViewHolder pathHolder = (PathViewHolder) holder;
            // Only file rows reach this branch, so the path here is not null.
            final File file = new File(paths.get(position));
            // Glide decodes a frame of the local video file to use as its thumbnail.
            Glide.with(activity).load(file.getAbsolutePath()).into(pathHolder.thumb);
            pathHolder.play.setVisibility(View.VISIBLE);

            pathHolder.itemView.setOnClickListener(v -> {
                Uri videoUri = FileProvider.getUriForFile(activity, "com.pelvidor.clipsforbgmi.provider", file);
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setDataAndType(videoUri, "video/*");
                // Lets the receiving player read this one URI without holding a storage
                // permission.
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(openIntent);
            });
        } else if (holder instanceof AdViewHolder) {
            // A new ad request is made on every bind, including when the row scrolls back into
            // view.
            NativeAdRenderer.loadCustomAd(activity, ((AdViewHolder) holder).nativeAdContainer, position);
        }
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    /**
     * Called from the constructor, so each new adapter initializes the SDK again.
     */
    public void initAds() {
        AudienceNetworkAds.initialize(activity);
    }

    public class PathViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumb;
        private final ImageView play;

        public PathViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.iv_image);
            play = view.findViewById(R.id.iv_play);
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
