package com.google.android.exoplayer2.trackselection;

// Stand-in for ExoPlayer r2.0's TrackSelection: a selected track and the factory type that makes them.
public interface TrackSelection {

    interface Factory {
    }
}
