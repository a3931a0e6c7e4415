package com.google.android.exoplayer2.upstream;

// Stand-in for ExoPlayer r2.0's Allocator: only the type a LoadControl hands out.
public interface Allocator {
}
