package com.google.android.exoplayer2.extractor;

// Stand-in for ExoPlayer r2.0's ExtractorsFactory: MediaPlayer does the demuxing, so it is a plain type.
public interface ExtractorsFactory {
}
