package com.google.android.exoplayer2.trackselection;

// Stand-in for ExoPlayer r2.0's MappingTrackSelector: a TrackSelector typed by MappedTrackInfo.
public abstract class MappingTrackSelector extends TrackSelector<MappingTrackSelector.MappedTrackInfo> {

    public static final class MappedTrackInfo {
    }
}
