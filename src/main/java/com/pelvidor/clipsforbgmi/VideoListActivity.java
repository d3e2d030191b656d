/*
 * Builds one ExoPlayer for the screen and a ViewPager whose pages are overlays drawn above the
 * SurfaceView that the player renders into. The list and the start index come from the "mdata" and
 * "position" extras. Each page selection calls playVideo, which swaps the player's single media
 * source, so only the selected video plays. The player follows the activity lifecycle: it resumes
 * in onResume, pauses in onPause and is released in onDestroy.
 */
package com.pelvidor.clipsforbgmi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.pelvidor.clipsforbgmi.model.VideoItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Pages through the videos it is given, starting at the tapped one. One player renders into
 * the SurfaceView behind the pager; each page holds the uploader and the download button of its
 * video, and selecting a page plays that video through the shared MyApplication.cache.
 */
public class VideoListActivity extends AppCompatActivity {

    private Activity activity;
    private ViewPager viewPager;
    private SurfaceView surfaceView;
    /**
     * Shared by every page; it is created in onCreate and released in onDestroy, so it must not be
     * used after that.
     */
    private SimpleExoPlayer player;
    private CacheDataSource.Factory cacheFactory;

    /**
     * Replaced in onCreate by the list from the extras; both the pager adapter and playVideo read
     * this field.
     */
    ArrayList<VideoItem> videos = new ArrayList<>();
    int position = 0;

    private void findViews() {
        viewPager = findViewById(R.id.video_pager);
        surfaceView = findViewById(R.id.video_surface);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is shown, so playback is not interrupted by the
        // screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_list);
        findViews();
        activity = this;

        Intent intent = getIntent();
        // Falls back to the first page when the extra is missing.
        position = intent.getIntExtra("position", 0);
        videos = (ArrayList<VideoItem>) intent.getSerializableExtra("mdata");

        // Reads go through MyApplication.cache and fall back to HTTP for data not cached yet; with
        // FLAG_IGNORE_CACHE_ON_ERROR, a cache error makes the source read from the network instead
        // of failing playback.
        cacheFactory = new CacheDataSource.Factory()
                .setCache(MyApplication.cache)
                .setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory())
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        player = new SimpleExoPlayer.Builder(activity).build();
        player.setVideoSurfaceView(surfaceView);
        // REPEAT_MODE_ONE loops the current video until another page is selected.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);

        viewPager.setAdapter(new VideoPagerAdapter());
        // The jump happens before the listener is added, so no onPageSelected fires for it, and
        // the explicit playVideo call below starts the first video exactly once.
        viewPager.setCurrentItem(position, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                playVideo(position);
            }
        });
        playVideo(position);
    }

    /**
     * Replaces whatever was playing: setMediaSource drops the previous source, prepare starts
     * buffering and setPlayWhenReady starts playback once data is ready. For example, swiping from
     * page 2 to page 3 calls playVideo(3), which plays videos.get(3).getVideoUrl() through the
     * cache.
     */
    public void playVideo(int position) {
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheFactory)
                .createMediaSource(MediaItem.fromUri(videos.get(position).getVideoUrl()));
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the current video when the screen comes back; onPause below stops it so nothing
        // plays while the screen is hidden.
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the decoder and the surface; the player cannot be used after this.
        player.release();
    }

    /**
     * Pages carry only the uploader row and the download button; the video itself is drawn by the
     * shared player behind them.
     */
    private class VideoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // attachToRoot is false because the page is added to the container by hand further
            // down.
            View page = LayoutInflater.from(activity).inflate(R.layout.item_video_page, container, false);
            CircleImageView profileImage = page.findViewById(R.id.user_profile);
            TextView userNameView = page.findViewById(R.id.user_name);
            View userLayout = page.findViewById(R.id.user_layout);
            ImageView downloadButton = page.findViewById(R.id.download);

            final VideoItem video = videos.get(position);
            Glide.with(activity).load(video.getProfile()).placeholder(R.drawable.logo).into(profileImage);
            userNameView.setText(video.getUserName());

            // Opens the uploader's profile, passing the profile image, id and name of this page's
            // video.
            userLayout.setOnClickListener(v -> {
                Intent i = new Intent(activity, ProfileActivity.class);
                i.putExtra("userProfile", video.getProfile());
                i.putExtra("userId", video.getUserId());
                i.putExtra("userName", video.getUserName());
                startActivity(i);
            });

            // A new DownloadTask is made on each tap, because an AsyncTask instance can be
            // executed only once.
            downloadButton.setOnClickListener(v -> new DownloadTask(activity).execute(video.getVideoUrl()));

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this for pages beyond its offscreen limit; the object is the page
            // view that instantiateItem returned.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check is enough because instantiateItem returns the page view itself as
            // the page key.
            return view == object;
        }
    }
}
