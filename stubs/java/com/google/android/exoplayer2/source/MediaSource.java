package com.google.android.exoplayer2.source;

// Stand-in for ExoPlayer r2.0's MediaSource: the media a player is prepared with.
public interface MediaSource {
}
