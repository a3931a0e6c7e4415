package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

// Stand-in for ExoPlayer r2.0's ExoPlayerFactory: makes the MediaPlayer-backed SimpleExoPlayer.
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector<?> trackSelector,
                                                    LoadControl loadControl) {
        // Ignores the track selector, which ExoPlayer's player uses to choose tracks.
        return new SimpleExoPlayer(context, loadControl);
    }
}
