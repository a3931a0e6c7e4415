package com.google.android.exoplayer2.extractor;

// Stand-in for ExoPlayer r2.0's DefaultExtractorsFactory: a plain holder, MediaPlayer picks the container.
public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
