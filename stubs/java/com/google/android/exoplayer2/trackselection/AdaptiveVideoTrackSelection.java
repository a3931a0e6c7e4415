package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

// Stand-in for ExoPlayer r2.0's AdaptiveVideoTrackSelection: only its Factory, a plain holder.
public final class AdaptiveVideoTrackSelection {

    private AdaptiveVideoTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {

        /**
         * The bandwidth meter is ignored, unlike ExoPlayer's, which uses it to switch quality.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
