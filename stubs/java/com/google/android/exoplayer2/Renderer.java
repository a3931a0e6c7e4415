package com.google.android.exoplayer2;

// Stand-in for ExoPlayer r2.0's Renderer: a renderer reports the track type it plays.
public interface Renderer {
    int getTrackType();
}
