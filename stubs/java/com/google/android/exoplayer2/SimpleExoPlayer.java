package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

// Stand-in for ExoPlayer r2.0's SimpleExoPlayer: hands playback to android.media.MediaPlayer.
public final class SimpleExoPlayer implements ExoPlayer, SurfaceHolder.Callback {
    private final Context context;
    /**
     * Only onPrepared and onReleased are called on the load control. ExoPlayer also asks
     * shouldStartPlayback and shouldContinueLoading, but here MediaPlayer alone decides buffering.
     */
    private final LoadControl loadControl;
    /**
     * Playback runs on android.media.MediaPlayer rather than ExoPlayer's own renderers, so
     * supported formats and timing follow the platform player.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * This stub never calls onTimelineChanged, which ExoPlayer calls once a prepared source has a
     * timeline.
     */
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private ExtractorMediaSource source;
    private SurfaceHolder surfaceHolder;
    private boolean playWhenReady;
    private boolean prepared;
    private boolean isLoading;
    private int playbackState = STATE_IDLE;
    private int bufferedPercentage;
    private long pendingSeekMs;

    SimpleExoPlayer(Context context, LoadControl loadControl) {
        this.context = context;
        this.loadControl = loadControl;
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (pendingSeekMs > 0) {
                seekTo(pendingSeekMs);
            } else {
                onReady();
            }
        });
        mediaPlayer.setOnSeekCompleteListener(mp -> {
            if (playbackState == STATE_BUFFERING) {
                onReady();
            }
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(STATE_READY);
            }
            return false;
        });
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferedPercentage = percent);
        mediaPlayer.setOnCompletionListener(mp -> setState(STATE_ENDED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Every MediaPlayer error is reported as a source error, while ExoPlayer also has
            // renderer and unexpected error types.
            fail(new IOException("MediaPlayer error " + what + ", extra " + extra));
            return true;
        });
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    // Local media (no scheme, file:, content:) counts as fully buffered; streams report through
    // MediaPlayer's buffering updates.
    public void prepare(MediaSource mediaSource) {
        source = (ExtractorMediaSource) mediaSource;
        String scheme = source.getUri().getScheme();
        bufferedPercentage = scheme == null || scheme.equals("file") || scheme.equals("content") ? 100 : 0;
        prepared = false;
        pendingSeekMs = 0;
        loadControl.onPrepared();
        mediaPlayer.reset();
        setState(STATE_BUFFERING);
        try {
            mediaPlayer.setDataSource(context, source.getUri());
            attachSurface();
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail(e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && playbackState != STATE_ENDED) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    // A seek before the media is prepared is applied once it is.
    public void seekTo(long positionMs) {
        if (!prepared) {
            pendingSeekMs = positionMs;
            return;
        }
        pendingSeekMs = 0;
        mediaPlayer.seekTo((int) positionMs);
        setState(STATE_BUFFERING);
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    public long getBufferedPosition() {
        return prepared ? getDuration() * bufferedPercentage / 100 : getCurrentPosition();
    }

    public int getBufferedPercentage() {
        return prepared ? bufferedPercentage : 0;
    }

    // As in ExoPlayer, the position stays readable after release.
    public void release() {
        if (prepared) {
            pendingSeekMs = mediaPlayer.getCurrentPosition();
        }
        prepared = false;
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
        }
        mediaPlayer.release();
        loadControl.onReleased();
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
        }
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        attachSurface();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        attachSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mediaPlayer.setDisplay(null);
    }

    // MediaPlayer only takes a surface that exists.
    private void attachSurface() {
        Surface surface = surfaceHolder == null ? null : surfaceHolder.getSurface();
        mediaPlayer.setDisplay(surface != null && surface.isValid() ? surfaceHolder : null);
    }

    private void onReady() {
        if (playWhenReady) {
            mediaPlayer.start();
        }
        setState(STATE_READY);
    }

    private void setState(int state) {
        playbackState = state;
        boolean loading = state == STATE_BUFFERING;
        if (loading != isLoading) {
            isLoading = loading;
            for (EventListener listener : listeners) {
                listener.onLoadingChanged(loading);
            }
        }
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    // As in ExoPlayer, the player goes idle and then reports the error.
    private void fail(IOException error) {
        prepared = false;
        source.notifyLoadError(error);
        setState(STATE_IDLE);
        for (EventListener listener : listeners) {
            listener.onPlayerError(ExoPlaybackException.createForSource(error));
        }
    }
}
