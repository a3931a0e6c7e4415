package com.google.android.exoplayer2.upstream;

// Stand-in for ExoPlayer r2.0's DataSource: MediaPlayer reads the media, so it is a plain type.
public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }
}
