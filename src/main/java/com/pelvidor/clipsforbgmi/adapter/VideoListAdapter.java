/*
 * Lists VideoItem rows with a thumbnail, view count and a review badge, and passes taps to an
 * OnVideoClickListener set after construction. The adapter can also build native-ad rows through
 * AdViewHolder and NativeAdRenderer, chosen by view type. It initializes the ads SDK in its
 * constructor. setVideos swaps in a new list and redraws every row.
 */
package com.pelvidor.clipsforbgmi.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAdLayout;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.ads.NativeAdRenderer;
import com.pelvidor.clipsforbgmi.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setOnItemClickListener is called. A row tapped before then throws
     * NullPointerException at the onItemClick call.
     */
    public OnVideoClickListener listener;
    Activity activity;
    List<VideoItem> videos;

    /**
     * A row of this view type is inflated from ad_view in onCreateViewHolder and bound through
     * bindAd in onBindViewHolder.
     */
    private static final int MENU_AD_VIEW_TYPE = 1;

    /**
     * The Activity is used for inflating views, loading images and initializing ads.
     *
     * @param activity An Activity Context.
     */
    public VideoListAdapter(Activity activity, List<VideoItem> videos) {
        this.activity = activity;
        this.videos = videos;
        initAds();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for every position, so onCreateViewHolder inflates item_video_list for each
        // row and every holder is a VideoViewHolder.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == MENU_AD_VIEW_TYPE) {
            View unifiedNativeLayoutView = LayoutInflater.from(activity).inflate(R.layout.ad_view, parent, false);
            return new AdViewHolder(unifiedNativeLayoutView);
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.item_video_list, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            // position indexes videos directly, because no ad rows are inserted between items.
            final VideoItem video = videos.get(position);

            Glide.with(activity).load(video.getThumbImage()).into(videoHolder.thumb);
            // Concatenating with "" accepts non-String values and turns a null value into the text
            // "null" instead of throwing.
            videoHolder.language.setText("" + video.getLanguage());
            videoHolder.title.setText("" + video.getTitle());
            videoHolder.language.setVisibility(View.GONE);
            videoHolder.title.setVisibility(View.GONE);

            // getReview must be non-null. A value of "1" shows the badge; any other value hides it
            // with INVISIBLE, which keeps the row's layout space.
            if (video.getReview().equals("1")) {
                videoHolder.reviewLayout.setVisibility(View.VISIBLE);
            } else videoHolder.reviewLayout.setVisibility(View.INVISIBLE);

            videoHolder.views.setText("" + video.getViews());

            // The lambda reads the listener field when tapped, so a listener set after binding
            // still receives clicks from existing rows.
            videoHolder.itemView.setOnClickListener(v -> listener.onItemClick(position, video, v));
        } else if (holder instanceof AdViewHolder) {
            AdViewHolder unifiedNativeHolder = (AdViewHolder) holder;
            bindAd(unifiedNativeHolder, position);

        }
    }

    @Override
    public int getItemCount() {
        // Returns one row per item, with no cap and no extra ad slots.
        return videos.size();
    }

    /**
     * Replaces the list reference and redraws all rows. Rows already bound keep their captured
     * position until they are rebound.
     */
    public void setVideos(ArrayList<VideoItem> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumb;
        private final TextView views;
        private final TextView language;
        private final TextView title;
        private LinearLayout reviewLayout;
        public VideoViewHolder(View view) {
            super(view);
            reviewLayout=view.findViewById(R.id.reviewLayout);
            thumb = view.findViewById(R.id.video_thumb);
            views = view.findViewById(R.id.video_views);
            title = view.findViewById(R.id.title);
            language = view.findViewById(R.id.lanaguge);
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout adPlaceholder;
        public NativeAdLayout nativeAdContainer;

        public AdViewHolder(View itemView) {
            super(itemView);
            adPlaceholder = itemView.findViewById(R.id.fl_adplaceholder);
            nativeAdContainer = itemView.findViewById(R.id.fb_native_ad_container);
        }
    }

    public void initAds(){
        AudienceNetworkAds.initialize(activity);
    }

    public void setOnItemClickListener(OnVideoClickListener listener) {
        this.listener = listener;
    }

    public interface OnVideoClickListener {
        void onItemClick(int position, VideoItem videoItem, View v);
    }

    /**
     * The adapter position is passed through to the renderer along with the row's ad container.
     */
    private void bindAd(AdViewHolder adViewHolder, int position) {
        NativeAdRenderer.loadCustomAd(activity, adViewHolder.nativeAdContainer, position);
    }
}
