package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSource;

// Stand-in for ExoPlayer r2.0's CacheDataSource: a plain holder, MediaPlayer reads the media itself.
public final class CacheDataSource implements DataSource {

    /**
     * All arguments are ignored and nothing is cached, unlike ExoPlayer's.
     */
    public CacheDataSource(SimpleCache cache, DataSource upstream, int flags, long maxCacheFileSize) {
    }
}
