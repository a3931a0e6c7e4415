package com.google.android.exoplayer2;

import java.io.IOException;

// Stand-in for ExoPlayer r2.0's ExoPlaybackException: a playback failure wrapping its cause.
public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    /**
     * Records no type here, unlike ExoPlayer's TYPE_SOURCE exception.
     */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
