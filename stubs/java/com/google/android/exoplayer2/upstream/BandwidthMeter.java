package com.google.android.exoplayer2.upstream;

// Stand-in for ExoPlayer r2.0's BandwidthMeter: only the type passed to the factories.
public interface BandwidthMeter {
}
