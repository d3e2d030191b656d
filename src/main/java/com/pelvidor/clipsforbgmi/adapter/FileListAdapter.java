/*
 * Shows local files as thumbnails loaded with Glide in a RecyclerView, and marks .mp4 files with a
 * play icon. Tapping the play icon opens the video in an external viewer through a FileProvider
 * content URI with read access granted. Tapping anywhere else on the row passes the position and
 * File to the OnFileClickListener supplied by the owner. Building the adapter also initializes the
 * Audience Network SDK and starts loading an interstitial ad.
 */
package com.pelvidor.clipsforbgmi.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    private final Activity activity;
    private final OnFileClickListener listener;
    /**
     * The caller's list is stored by reference, so later edits to it appear once the caller
     * notifies the adapter.
     */
    private final ArrayList<File> files;
    InterstitialAd interstitialAd;

    public FileListAdapter(Activity activity, ArrayList<File> files, OnFileClickListener listener){
        String path = AppUtils.saveDirectory + "/";
        this.activity = activity;
        this.listener = listener;
        loadInterstitialAd();
        this.files = files;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.items_file_view, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return files == null ? 0 : files.size();
    }

    /**
     * The SDK is initialized before the ad object is created. loadAd then starts an asynchronous
     * load whose result is held in interstitialAd.
     */
    public void loadInterstitialAd() {
        AudienceNetworkAds.initialize(activity);

        interstitialAd = new InterstitialAd(activity, activity.getString(R.string.fb_mv_interstitial));
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().build());
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {

        final File file = files.get(position);
        // The play icon appears only for paths ending in lowercase ".mp4". For example, "clip.mp4"
        // shows it and "clip.MP4" does not.
        holder.playView.setVisibility(file.getAbsolutePath().endsWith(".mp4") ? View.VISIBLE : View.GONE);

        Glide.with(activity).load(file.getAbsolutePath()).into(holder.imageView);


        holder.playView.setOnClickListener(v -> {
            // FileProvider.getUriForFile throws IllegalArgumentException if the file lies outside
            // the paths configured for this authority.
            Uri videoURI = FileProvider.getUriForFile(activity, "com.pelvidor.clipsforbgmi.provider", file.getAbsoluteFile());
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setDataAndType(videoURI, "video/*");
            // The grant lets the receiving app read the content URI without holding storage
            // permission itself.
            openIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(openIntent);
        });
        // position is captured at bind time, so it matches the list only until the list changes
        // without a rebind.
        holder.itemView.setOnClickListener(v -> listener.onFileClick(position, file));
    }

    public interface OnFileClickListener{
        void onFileClick(int position, File file);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout mainLayout;
        private final ImageView imageView;
        private final ImageView playView;

        public FileViewHolder(View itemView) {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.rl_main);
            imageView = itemView.findViewById(R.id.iv_image);
            playView = itemView.findViewById(R.id.iv_play);
        }
    }
}
