package com.google.android.exoplayer2.upstream;

// Stand-in for ExoPlayer r2.0's DefaultBandwidthMeter: a plain holder, nothing is measured.
public final class DefaultBandwidthMeter implements BandwidthMeter {
}
