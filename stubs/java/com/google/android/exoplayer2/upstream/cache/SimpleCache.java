package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

// Stand-in for ExoPlayer r2.0's SimpleCache: a plain holder, nothing is cached.
public final class SimpleCache {

    /**
     * The directory is neither created nor used here, unlike ExoPlayer's cache.
     */
    public SimpleCache(File cacheDir, LeastRecentlyUsedCacheEvictor evictor) {
    }
}
