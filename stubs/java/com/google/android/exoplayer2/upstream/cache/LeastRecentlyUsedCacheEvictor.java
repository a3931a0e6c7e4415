package com.google.android.exoplayer2.upstream.cache;

// Stand-in for ExoPlayer r2.0's LeastRecentlyUsedCacheEvictor: a plain holder, nothing is cached.
public final class LeastRecentlyUsedCacheEvictor {

    /**
     * maxBytes is ignored and nothing is evicted here.
     */
    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    }
}
