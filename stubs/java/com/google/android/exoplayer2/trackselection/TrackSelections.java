package com.google.android.exoplayer2.trackselection;

// Stand-in for ExoPlayer r2.0's TrackSelections: the selection per renderer index, null where none.
public final class TrackSelections<T> {
    private final TrackSelection[] trackSelections;

    public TrackSelections(TrackSelection... trackSelections) {
        this.trackSelections = trackSelections;
    }

    public TrackSelection get(int index) {
        return trackSelections[index];
    }
}
