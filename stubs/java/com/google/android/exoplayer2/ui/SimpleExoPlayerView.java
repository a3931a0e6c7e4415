package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

// Stand-in for ExoPlayer r2.0's SimpleExoPlayerView: a SurfaceView the player renders into, no controls.
public final class SimpleExoPlayerView extends FrameLayout {
    private final SurfaceView surfaceView;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setUseController(boolean useController) {
        // This stand-in draws no playback controls, so there are none to turn off.
    }

    public void setPlayer(SimpleExoPlayer player) {
        // A null player throws here, whereas ExoPlayer's view takes null to detach.
        player.setVideoSurfaceView(surfaceView);
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }
}
