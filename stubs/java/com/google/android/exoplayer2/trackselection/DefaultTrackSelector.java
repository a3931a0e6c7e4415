package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

// Stand-in for ExoPlayer r2.0's DefaultTrackSelector: a plain holder, MediaPlayer selects the tracks.
public final class DefaultTrackSelector extends MappingTrackSelector {

    /**
     * Both arguments are ignored here, unlike ExoPlayer's selector, which uses them.
     */
    public DefaultTrackSelector(Handler eventHandler, TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
    }
}
