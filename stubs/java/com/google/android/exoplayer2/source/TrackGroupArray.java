package com.google.android.exoplayer2.source;

// Stand-in for ExoPlayer r2.0's TrackGroupArray: only the type named in LoadControl.onTracksSelected.
public final class TrackGroupArray {
}
