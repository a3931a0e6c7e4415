package com.google.android.exoplayer2.upstream;

import android.content.Context;

// Stand-in for ExoPlayer r2.0's DefaultDataSourceFactory: a plain holder making plain DataSources.
public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent, BandwidthMeter listener) {
    }

    @Override
    public DataSource createDataSource() {
        // The DataSource returned here reads nothing, whereas ExoPlayer's factory returns one that
        // opens the Uri.
        return new DataSource() {
        };
    }
}
