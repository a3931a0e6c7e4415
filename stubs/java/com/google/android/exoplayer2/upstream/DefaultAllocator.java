package com.google.android.exoplayer2.upstream;

// Stand-in for ExoPlayer r2.0's DefaultAllocator: MediaPlayer keeps its own buffers, so nothing is allocated.
public final class DefaultAllocator implements Allocator {

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }

    public void reset() {
    }

    public void setTargetBufferSize(int targetBufferSize) {
    }

    /**
     * Always 0 here, whereas ExoPlayer's allocator counts the bytes it has handed out.
     */
    public int getTotalBytesAllocated() {
        return 0;
    }
}
