package com.google.android.exoplayer2.trackselection;

// Stand-in for ExoPlayer r2.0's TrackSelector: MediaPlayer selects the tracks, so it is a plain type.
public abstract class TrackSelector<T> {
}
