package com.google.android.exoplayer2;

// Stand-in for ExoPlayer r2.0's Timeline: only the type named in EventListener.onTimelineChanged.
public abstract class Timeline {
}
