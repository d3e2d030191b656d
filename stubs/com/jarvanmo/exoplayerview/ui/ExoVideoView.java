// Stand-in for ExoVideoView (com.jarvanmo.exoplayerview), written for this project.
// The playing is done by ExoPlayer's SimpleExoPlayer on a SurfaceView inside this view;
// a tap on the view toggles play and pause.
package com.jarvanmo.exoplayerview.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.jarvanmo.exoplayerview.media.SimpleMediaSource;

import java.io.File;

public class ExoVideoView extends FrameLayout {

    private final SurfaceView surfaceView;
    private SimpleExoPlayer player;
    private boolean resumePlaying; // pause() stopped a playing player; resume() starts it again

    public ExoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        setOnClickListener(v -> {
            if (player != null) {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        });
    }

    /** Loads the source and prepares it; it starts playing now if playWhenReady. */
    public void play(SimpleMediaSource source, boolean playWhenReady) {
        if (player == null) {
            player = new SimpleExoPlayer.Builder(getContext()).build();
            player.setVideoSurfaceView(surfaceView);
        }
        String url = source.getUrl();
        Uri uri = url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url);
        resumePlaying = false;
        player.setMediaItem(MediaItem.fromUri(uri));
        player.prepare();
        player.setPlayWhenReady(playWhenReady);
    }

    /** Stops playback for now; resume() carries on if it was playing. */
    public void pause() {
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            resumePlaying = true;
        }
    }

    /** Carries on playing if pause() had stopped it. */
    public void resume() {
        if (player != null && resumePlaying) {
            resumePlaying = false;
            player.setPlayWhenReady(true);
        }
    }

    /** Stops playback (the player goes idle and is kept for the next play()). */
    public void stop() {
        if (player != null) {
            resumePlaying = false;
            player.stop();
        }
    }

    /** Releases the player; play() makes a new one. */
    public void releasePlayer() {
        if (player != null) {
            resumePlaying = false;
            player.release();
            player = null;
        }
    }
}
