/*
 * Video player widget that inflates its own layout, wraps an ExoPlayer and draws custom controls
 * over it: a title, a play/pause/replay button, a seek bar, time labels, a bottom progress bar,
 * fullscreen and rotation-lock buttons and a volume overlay. init finds the views and builds the
 * player through prepareInstance. A setUpPlayer overload must then be called with a URL; it
 * prepares the media source and wires clicks, the seek bar and touch gestures through
 * setControlsAndCallbacks. The currentState field drives the button icon, whether controls may
 * auto-hide and whether seek gestures may start. Two static handlers schedule the three-second
 * control hiding and the one-second position refresh, and media loads through a shared on-disk
 * cache with buffering set by the nested CustomLoadControl.
 */
package com.dranotra.pg.YDownload;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.AnimRes;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelections;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Locale;

public class CustomExoPlayerView extends RelativeLayout {
    /**
     * Context given to the constructor, used for inflation, animations, system services and the
     * cache directory.
     */
    Context context;
    /**
     * Result of inflate with this view as the root, so it refers to this view itself;
     * setFullScreen and setNormalScreen move it between its original parent and the activity's
     * content view.
     */
    View mainView;
    TextView titleTextView;
    TextView currentProgress;
    TextView totalProgress;
    ImageView startButton;
    ImageView fullScreenButton;
    ImageView rotationLockButton;
    View topLayout;
    View bottomLayout;
    SeekBar seekbar;
    ProgressBar bottomProgressBar;
    View loadingBar;
    ImageView cover;
    View controlsLayout;
    View volumeLayout;
    ProgressBar volumeProgress;
    SimpleExoPlayerView exoPlayerView;
    SimpleExoPlayer exoPlayer;
    Uri mp4Uri;
    String cacheKey;
    /**
     * Duration in milliseconds, copied from the player by setTotalDuration on each ready state;
     * the seek bar listener scales it by the drag percentage.
     */
    double totalVideoDuration = 0.0;
    /**
     * Becomes true once the player reports 100 percent buffered, after which the progress tick
     * stops updating the secondary progress; each setUpPlayer call clears it.
     */
    boolean totalBuffered = false;
    boolean isPrepared = false;
    /**
     * Whether the control overlay is meant to be shown. HideUiElementsRunnable clears it as its
     * hide animations begin, not when they end, and showUIElements sets it again.
     */
    boolean isControlsShown = true;
    /**
     * True between onSeekingStarted and onSeekingGestureTerminated; while it is set, the
     * one-second progress tick neither draws nor reposts itself, so the seek preview time is not
     * overwritten.
     */
    boolean isSeekingGesture = false;
    /**
     * Holds SIZE_NORMAL or SIZE_FULLSCREEN. Because it starts at SIZE_NORMAL, the first
     * toggleFullscreen call goes to setFullScreen, which saves what setNormalScreen later
     * restores.
     */
    int currentScreenSize = 1;
    /**
     * Parent and layout params saved by setFullScreen, so that setNormalScreen can put the view
     * back where it was and at the size it had.
     */
    ViewGroup mainViewParent;
    RelativeLayout.LayoutParams initialParams;
    int initialHeight = 0;
    /**
     * Holds one of the state constants below. The initial -1 matches none of them, so before any
     * play, pause, error or end HideUiElementsRunnable keeps the controls shown and
     * setStartButtonDrawable has no icon for it.
     */
    int currentState = -1;
    /**
     * True when the system auto-rotate setting is off; it is re-read from the system on each
     * setControlsAndCallbacks call and flipped by toggleRotationLock.
     */
    boolean lockRotation = false;
    AudioManager audioManager;
    /**
     * Video dimensions that both setVideoSize overloads divide to get the aspect ratio.
     */
    int videoWidth = 0;
    int videoHeight = 0;
    //constants
    static final int PAUSED_STATE = 0;
    static final int PLAYING_STATE = 1;
    static final int ERROR_STATE = 2;
    static final int RELEASED_STATE = 3;
    static final int REPLAY_STATE = 4;
    /**
     * Values of currentScreenSize.
     */
    static final int SIZE_FULLSCREEN = 0;
    static final int SIZE_NORMAL = 1;
    /**
     * Values for the startOrEnd argument of the four-argument applyAnimation; they choose whether
     * the visibility is applied when the animation starts or when it ends.
     */
    static int SET_VISIBILITY_AT_START = 0;
    static int SET_VISIBILITY_AT_END = 1;
    /**
     * These handlers are static, so every instance shares their queues. The
     * removeCallbacksAndMessages(null) calls in showUIElements and onSeekingStarted drop the
     * pending hide tasks of all instances, not just this one.
     */
    private static Handler controlsHandler = new Handler();
    private static Handler updatePositionHandler = new Handler();
    /**
     * Maps each 4-bit value to its uppercase hexadecimal digit for getHexString.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final int BUFFER_SEGMENT_SIZE = 256 * 1024;
    /**
     * setDefaultListeners fills the prepared, error and rotation callbacks with logging defaults,
     * which gives the direct calls in the player listener and the rotation button handler a
     * target. The ended and window-move listeners stay null until set, and they are checked before
     * use.
     */
    OnPreparedListener onPreparedListener;
    OnPlaybackEndedListener onPlaybackEndedListener;
    OnPlaybackError onPlaybackErrorListener;
    OnWindowMoveListener onWindowMoveListener;
    OnRotationButtonClickListener onRotationButtonClickListener;
    SharedPreferences sharedPrefs;
    /**
     * Height of the player surface, captured on each ACTION_DOWN; the volume gesture divides by it
     * to turn a drag distance into a volume change.
     */
    int playerHeight;

    /**
     * Every constructor stores the context and runs init, so the view works whether it is created
     * in code or inflated from XML.
     */
    public CustomExoPlayerView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CustomExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CustomExoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void setOnWindowMoveListener(OnWindowMoveListener onWindowMoveListener) {
        this.onWindowMoveListener = onWindowMoveListener;
    }

    public void setOnPlaybackEndedListener(OnPlaybackEndedListener onPlaybackEndedListener) {
        this.onPlaybackEndedListener = onPlaybackEndedListener;
    }

    public void setOnPlaybackErrorListener(OnPlaybackError onPlaybackErrorListener) {
        this.onPlaybackErrorListener = onPlaybackErrorListener;
    }

    public void setOnRotationButtonClickListener(OnRotationButtonClickListener rotationButtonClickListener) {
        this.onRotationButtonClickListener = rotationButtonClickListener;
    }

    /**
     * Installs logging listeners for prepared and error events, plus a rotation listener that
     * turns system auto-rotation on whenever the button leaves rotation unlocked. It overwrites
     * any listeners set before it, and init calls it before prepareInstance.
     */
    public void setDefaultListeners() {
        this.onPreparedListener = new OnPreparedListener() {
            @Override
            public void onPrepared() {
                Log.i("Listener", "Prepared!");
            }
        };
        this.onPlaybackErrorListener = new OnPlaybackError() {
            @Override
            public void onPlaybackError(ExoPlaybackException error) {
                Log.e("Listener", "Playback Error! = " + error.getMessage());
            }
        };
        this.onRotationButtonClickListener = new OnRotationButtonClickListener() {
            @Override
            public void onRotationButtonClick(boolean lockRotation) {
                Log.i("Rotation", "CHANGED");
                if (!lockRotation) {
                    setAutoOrientationEnabled(true);
                }
            }
        };
    }

    /**
     * Binds the child views from videoplayer_layout, sets the default listeners and builds the
     * player. The audio manager is fetched last; only the touch gestures read it, and
     * setControlsAndCallbacks wires those later.
     */
    private void init() {
        this.mainView = inflate(this.context, R.layout.videoplayer_layout, this);
        this.titleTextView = findViewById(R.id.title);
        this.currentProgress = findViewById(R.id.current);
        this.totalProgress = findViewById(R.id.total);
        this.startButton = findViewById(R.id.start);
        this.fullScreenButton = findViewById(R.id.fullscreen);
        this.seekbar = findViewById(R.id.progress);
        this.bottomProgressBar = findViewById(R.id.bottom_progressbar);
        this.loadingBar = findViewById(R.id.loading);
        this.cover = findViewById(R.id.cover);
        this.controlsLayout = findViewById(R.id.controls_layout);
        this.bottomLayout = findViewById(R.id.layout_bottom);
        this.topLayout = findViewById(R.id.layout_top);
        this.exoPlayerView = findViewById(R.id.exoPlayerView);
        this.rotationLockButton = findViewById(R.id.rotationLock);
        this.volumeLayout = findViewById(R.id.volumeLayout);
        this.volumeProgress = findViewById(R.id.volume_progressbar);
        setDefaultListeners();
        prepareInstance();
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns the controls to their look before playback: the play icon is hidden behind the
     * loading spinner, the cover image is shown, and both bars and both time labels are at zero.
     * It runs after the load control reports a release.
     */
    public void resetPlayerControls() {
        startButton.setImageResource(R.drawable.jc_click_play_selector);
        startButton.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        cover.setVisibility(View.VISIBLE);
        seekbar.setProgress(0);
        seekbar.setSecondaryProgress(0);
        bottomProgressBar.setProgress(0);
        bottomProgressBar.setSecondaryProgress(0);
        currentProgress.setText("00:00");
        totalProgress.setText("00:00");
    }

    /**
     * Builds a new SimpleExoPlayer with adaptive video track selection and the custom load
     * control, attaches the UI listener, and binds the player to the embedded SimpleExoPlayerView
     * with its built-in controller turned off, so only this class's overlay appears. Calling it
     * again replaces the exoPlayer field with a fresh player.
     */
    public void prepareInstance() {
        Log.e("Preparing instance", "TRUE");
        // 1. Create a default TrackSelector
        Handler mainHandler = new Handler();
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        TrackSelector<MappingTrackSelector.MappedTrackInfo> trackSelector = new DefaultTrackSelector(mainHandler, videoTrackSelectionFactory);
        // 2. Create the player
        LoadControl loadControl = new CustomLoadControl() {
            @Override
            public void onPrepared() {
                super.onPrepared();
            }

            @Override
            public void onReleased() {
                super.onReleased();
                // The state is recorded before the post, so it reads RELEASED as soon as the
                // player releases, even though the control reset runs later.
                currentState = RELEASED_STATE;
                // Posted through the handler created at the start of prepareInstance, so
                // resetPlayerControls runs on that handler's thread instead of on whichever thread
                // calls onReleased.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetPlayerControls();
                    }
                });
            }

            @Override
            public boolean shouldContinueLoading(long bufferedDurationUs) {
                return super.shouldContinueLoading(bufferedDurationUs);
            }
        };
        exoPlayer = ExoPlayerFactory.newSimpleInstance(this.context, trackSelector, loadControl);
        exoPlayer.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                // While the player loads, the spinner takes the place of the start button. When
                // loading stops the spinner goes away, and the button comes back only if the
                // overlay is shown.
                if (isLoading) {
                    loadingBar.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.INVISIBLE);
                } else {
                    loadingBar.setVisibility(View.INVISIBLE);
                    // Hidden controls keep the play button hidden too.
                    if (isControlsShown) startButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Each entry into the ready state, including after seeks and rebuffers, marks the
                // view prepared, notifies the listener and re-reads the duration, so the total
                // label and the bottom bar maximum follow the current media.
                if (playbackState == ExoPlayer.STATE_READY) {
                    isPrepared = true;
                    onPreparedListener.onPrepared();
                    setTotalDuration();
                } else if (playbackState == ExoPlayer.STATE_ENDED) {
                    // The ended listener fires once and is then cleared, so later ends of playback
                    // only show the controls and the replay icon unless a new listener is set.
                    if (onPlaybackEndedListener != null) {
                        onPlaybackEndedListener.onPlaybackEnded();
                        CustomExoPlayerView.this.onPlaybackEndedListener = null;
                    }
                    // Showing the controls and setting the REPLAY state means the next tap on the
                    // start button restarts from zero, and the auto-hide runnable leaves the
                    // controls visible.
                    showUIElements();
                    setReplayState();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // ERROR_STATE shows the error icon and stops a horizontal drag from starting a
                // seek.
                onPlaybackErrorListener.onPlaybackError(error);
                setStartButtonDrawable(ERROR_STATE);
                currentState = ERROR_STATE;
            }

            @Override
            public void onPositionDiscontinuity() {

            }
        });
        exoPlayerView.setUseController(false);
        exoPlayerView.setPlayer(exoPlayer);
    }

    /**
     * Prepares the given URL through the caching data source and adds an extra player listener,
     * which remains on the player for later media too. The media source gets no cache key and no
     * event handler or listener.
     */
    public void setUpPlayer(String url, String title, boolean autoPlay, ExoPlayer.EventListener listener) {
        mp4Uri = Uri.parse(url);
        totalBuffered = false;
        exoPlayer.addListener(listener);
        DataSource.Factory dataSourceFactory = buildDataSourceFactory(true);
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        MediaSource videoSource = new ExtractorMediaSource(Uri.parse(url), dataSourceFactory, extractorsFactory, null, null);
        exoPlayer.prepare(videoSource);
        titleTextView.setText(title);
        setControlsAndCallbacks(autoPlay);
    }

    /**
     * Prepares the given URL with a custom cache key that goes straight to the media source. Below
     * API level KITKAT_WATCH it skips the disk cache and reads through the plain
     * DefaultDataSourceFactory. A null key leaves the cacheKey field unchanged, but the media
     * source still receives the null argument.
     */
    public void setUpPlayer(String url, String title, boolean autoPlay, String cacheKey) {
        mp4Uri = Uri.parse(url);
        totalBuffered = false;
        if (cacheKey != null)
            this.cacheKey = cacheKey;
        DataSource.Factory dataSourceFactory;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            dataSourceFactory = buildMyDataSourceFactory(true);
        } else {
            dataSourceFactory = buildDataSourceFactory(true);
        }
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        MediaSource videoSource = new ExtractorMediaSource(Uri.parse(url), dataSourceFactory, extractorsFactory, null, null, cacheKey);
        exoPlayer.prepare(videoSource);
        titleTextView.setText(title);
        setControlsAndCallbacks(autoPlay);
    }

    /**
     * Every data source shares one SimpleCache over media_cache in the app cache directory, since
     * caches over the same folder would evict each other's files. The cache is limited to 20 MiB,
     * with the least recently used entries evicted first, and 2 MiB is the largest single cache
     * file.
     */
    private static SimpleCache simpleCache;

    /**
     * Returns a factory whose data sources read through the shared disk cache and use a
     * DefaultDataSource upstream for data not in the cache. Each created source builds its own
     * upstream factory.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        if (simpleCache == null) {
            // Created lazily on first use and then reused by every instance, so the cache
            // directory comes from the context of whichever instance gets here first.
            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(20 * 1024 * 1024); //20 megabyte cache
            simpleCache = new SimpleCache(new File(context.getCacheDir(), "media_cache"), evictor);
        }
        return new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                // Produces DataSource instances through which media data is loaded.
                DataSource dataSource = buildMyDataSourceFactory(useBandwidthMeter).createDataSource();
                // Wrap the upstream source in a data source backed by the on-disk cache.
                return new CacheDataSource(simpleCache, dataSource, 5, 2 * 1024 * 1024);
            }
        };
    }

    private DataSource.Factory buildMyDataSourceFactory(boolean useBandwidthMeter) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        return new DefaultDataSourceFactory(this.context,
                Util.getUserAgent(this.context, this.context.getPackageName()),
                bandwidthMeter);
    }

    /**
     * Wires every interactive control for the prepared media. setUpPlayer calls it last, after the
     * player has been prepared. The rotation state is read from the system setting each time, so
     * the lock icon matches the device.
     */
    public void setControlsAndCallbacks(boolean autoPlay) {
        lockRotation = !getAutoOrientationEnabled();
        setRotationLockDrawable();
        setGestureListener();
        if (autoPlay) {
            // Forcing play-when-ready off first makes toggleStartButton take its play branch
            // (outside the REPLAY state). That branch hides the cover, starts playback, starts the
            // progress tick and schedules the controls to hide.
            this.exoPlayer.setPlayWhenReady(false);
            toggleStartButton();
        }
        this.fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });
        rotationLockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRotationLock();
                // The listener receives the lock state after toggleRotationLock has already
                // flipped it and written the system setting.
                onRotationButtonClickListener.onRotationButtonClick(lockRotation);
            }
        });
        this.startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStartButton();
            }
        });
        // Treats the seek bar progress as a percentage of totalVideoDuration. For example,
        // progress 25 on a 600000 ms video maps to Math.round(600000 * 0.25) = 150000 ms, shown as
        // 02:30.
        this.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // True only while the user drags the thumb, so progress changes made in code do not
            // rewrite the time label.
            boolean tracking = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (tracking) {
                    double progress = seekBar.getProgress();
                    double percent = progress / 100.0;
                    Log.e("tracking", "Progress=" + percent);
                    int progressToSet = (int) (Math.round(totalVideoDuration * percent));
                    currentProgress.setText(stringForTime(progressToSet));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek happens once, when the drag is released, rather than on every progress
                // change during the drag.
                tracking = false;
                double progress = seekBar.getProgress();
                double percent = progress / 100.0;
                Log.e("Selected", "Progress=" + percent);
                int progressToSet = (int) (Math.round(totalVideoDuration * percent));
                exoPlayer.seekTo(progressToSet);
                seekBar.setProgress(seekBar.getProgress());
                bottomProgressBar.setProgress(seekBar.getProgress());
            }
        });
    }

    // Called on every move while a horizontal seek gesture is in progress
    public void onSeekingGesture() {
        // Brings the overlay back if it was hidden but keeps the start button hidden, so only the
        // time preview and the bars show while dragging.
        if (controlsLayout.getVisibility() == View.INVISIBLE) {
            showUIElements();
            startButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Enlarges the time label, cancels any pending auto-hide so the controls stay up during the
     * drag, and sets the flag that pauses the progress tick.
     */
    public void onSeekingStarted() {
        applyAnimation(currentProgress, R.anim.progressbar_enlarge);
        controlsHandler.removeCallbacksAndMessages(null);
        isSeekingGesture = true;
    }

    /**
     * Reverses onSeekingStarted: schedules a hide three seconds out, shows the start button again
     * and shrinks the label back. It clears isSeekingGesture before restarting the progress tick,
     * because initializeProgressUpdate posts nothing while that flag is set.
     */
    public void onSeekingGestureTerminated() {
        controlsHandler.postDelayed(new HideUiElementsRunnable(), 3000);
        startButton.setVisibility(View.VISIBLE);
        applyAnimation(currentProgress, R.anim.progressbar_to_normal);
        isSeekingGesture = false;
        initializeProgressUpdate();
    }

    /**
     * Replaces the built-in gesture handling on the player surface; a later
     * setControlsAndCallbacks call installs the built-in handler again.
     */
    public void setNewGestureListener(final OnTouchListener gestureListener) {
        exoPlayerView.setOnTouchListener(gestureListener);
    }

    /**
     * Installs the surface touch handler, which turns a drag into one of three modes: seeking for
     * horizontal drags, volume for vertical drags, or window moving when a window-move listener is
     * set at touch down. A release that did not seek toggles the control overlay instead.
     */
    public void setGestureListener() {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        exoPlayerView.setOnTouchListener(new OnTouchListener() {
            // Distance in pixels a finger must travel before a drag counts as a gesture. It is
            // also subtracted from the drag, so values grow from zero at the threshold instead of
            // jumping.
            public static final int THRESHOLD = 80;
            // State kept across the events of one touch sequence: the down point, which mode is
            // active, the playback position and volume at gesture start, and the seek target.
            float mDownX, mDownY;
            boolean mChangePosition, movingWindow, changingVolume;
            long mDownPosition, mSeekTimePosition;
            float mGestureDownVolume;
            int screenWidth;

            {
                mDownX = 0;
                mDownY = 0;
                mChangePosition = false;
                mDownPosition = 0;
                mSeekTimePosition = 0;
                movingWindow = false;
                changingVolume = false;
            }

            public boolean onTouch(final View v, final MotionEvent event) {
                float x = event.getX();
                float y = event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i("GESTURE", "onTouch surfaceContainer actionDown [" + this.hashCode() + "] ");
                        mDownX = x;
                        mDownY = y;
                        mChangePosition = false;
                        if (onWindowMoveListener != null) {
                            onWindowMoveListener.onWindowMove(event);
                            movingWindow = true;
                        }
                        // Surface height and display width are captured at each touch down because
                        // they are the divisors that scale volume and seek drags, and they can
                        // change after rotation or a fullscreen switch.
                        playerHeight = exoPlayerView.getHeight();
                        screenWidth = windowManager.getDefaultDisplay().getWidth();
                        // Returning true for the down event is what makes Android deliver the
                        // following move and up events to this listener.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        Log.i("GESTURE", "onTouch surfaceContainer actionMove [" + this.hashCode() + "] ");
                        float deltaX = x - mDownX;
                        float deltaY = y - mDownY;

                        float absDeltaX = Math.abs(deltaX);
                        float absDeltaY = Math.abs(deltaY);

                        // A mode is chosen only while none is active. Once a seek, volume change
                        // or window move has started, further movement does not pick a new mode
                        // until the touch ends.
                        if (!mChangePosition && !movingWindow && !changingVolume) {
                            if (absDeltaX > THRESHOLD) {
                                // Seeking is refused in ERROR_STATE. The start position is
                                // captured so the whole drag is measured from where playback was.
                                if ((absDeltaX >= THRESHOLD) && currentState != ERROR_STATE) {
                                    mChangePosition = true;
                                    mDownPosition = exoPlayer.getCurrentPosition();
                                    onSeekingStarted();
                                }
                            }
                            if (absDeltaY > THRESHOLD) {
                                // For now the user can only change the volume if he's not
                                // seeking the video.
                                changingVolume = true;
                                mGestureDownVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                showVolumeControls();
                            }
                        }
                        // The threshold is removed from the drag and the sign flipped, so upward
                        // drags raise the volume. Example: stream max 15, surface 600 px, finger
                        // 180 px up. deltaY is -180, becomes -100, then 100. deltaV is 15 * 100 *
                        // 3 / 600 = 7.5, truncated to 7, and the overlay bar moves 100 * 3 * 100 /
                        // 600 = 50 points above the starting percentage. A drag over a third of
                        // the height spans the full range.
                        if (changingVolume) {
                            if (deltaY > 0)
                                deltaY -= THRESHOLD;
                            else
                                deltaY += THRESHOLD;

                            deltaY = -deltaY;

                            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            int deltaV = (int) (max * deltaY * 3 / playerHeight);
                            int volumeToSet = (int) (mGestureDownVolume + deltaV);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeToSet, 0);
                            //dialog progress bar
                            int volumePercent = (int) (mGestureDownVolume * 100 / max + deltaY * 3 * 100 / playerHeight);
                            volumeProgress.setProgress(volumePercent);
                        }
                        if (movingWindow)
                            onWindowMoveListener.onWindowMove(event);
                        // The same threshold trim applies to the horizontal drag, scaled so that
                        // one display width spans the whole duration. Example: a 600000 ms video
                        // on a display 1080 px wide, dragged 620 px right. deltaX becomes 540,
                        // adding 600000 * 540 / 1080 = 300000 ms to the start position.
                        if (mChangePosition) {
                            onSeekingGesture();
                            long totalTimeDuration = exoPlayer.getDuration();
                            if (deltaX > 0)
                                deltaX -= THRESHOLD;
                            else
                                deltaX += THRESHOLD;
                            mSeekTimePosition = (int) (mDownPosition + totalTimeDuration * deltaX / screenWidth);
                            // The preview is kept between 0 and the duration. bottomProgressBar
                            // works in milliseconds because setTotalDuration set its max to the
                            // duration.
                            if (mSeekTimePosition > totalTimeDuration)
                                mSeekTimePosition = totalTimeDuration;
                            if (mSeekTimePosition < 0)
                                mSeekTimePosition = 0;
                            String seekTime = stringForTime((int) mSeekTimePosition);
                            currentProgress.setText(seekTime);
                            bottomProgressBar.setProgress((int) mSeekTimePosition);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.i("GESTURE", "onTouch surfaceContainer actionUp [" + this.hashCode() + "] ");
                        // The seek target is applied only on release. A seek made from the replay
                        // state first switches to PLAYING, so the button shows pause and the
                        // auto-hide runnable can act.
                        if (mChangePosition) {
                            if (currentState == REPLAY_STATE) {
                                setStartButtonDrawable(PLAYING_STATE);
                                currentState = PLAYING_STATE;
                            }
                            exoPlayer.seekTo(mSeekTimePosition);
                            onSeekingGestureTerminated();
                            mChangePosition = false;
                        } else {
                            // Any touch that did not seek counts as a tap and toggles the overlay.
                            toggleUIElements();
                        }
                        if (changingVolume) {
                            hideVolumeControls();
                            changingVolume = false;
                        }
                        if (movingWindow) {
                            onWindowMoveListener.onWindowMove(event);
                            movingWindow = false;
                        }
                        break;
                }
                // Down events are consumed above; returning false for move and up events passes
                // them on.
                return false;
            }
        });
    }

    /**
     * Reads the duration in milliseconds and makes it the bottom bar's maximum, so the bottom bar
     * progress values set elsewhere are positions in milliseconds.
     */
    public void setTotalDuration() {
        totalVideoDuration = exoPlayer.getDuration();
        String totalDuration = stringForTime((int) totalVideoDuration);
        this.totalProgress.setText(totalDuration);
        bottomProgressBar.setMax((int) exoPlayer.getDuration());
    }

    /**
     * Flips the lock flag, animates the icon and writes the system auto-rotate setting to match:
     * locking writes 0 and unlocking writes 1.
     */
    public void toggleRotationLock() {
        if (lockRotation) {
            //unlock it
            lockRotation = false;
            AnimationTools.animateResChange(context, rotationLockButton, R.drawable.ic_screen_rotation_white_24dp);
            setAutoOrientationEnabled(true);
        } else {
            //lock it
            lockRotation = true;
            AnimationTools.animateResChange(context, rotationLockButton, R.drawable.ic_screen_lock_rotation_white_24dp);
            setAutoOrientationEnabled(false);
        }
    }

    /**
     * Writes the device-wide ACCELEROMETER_ROTATION setting, which affects every app, needs the
     * WRITE_SETTINGS permission and outlasts this view.
     */
    public void setAutoOrientationEnabled(boolean enabled) {
        if (enabled) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        } else {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        }
    }

    /**
     * If the read fails, for example because the setting is missing, the value stays 0 and
     * auto-rotation reports as off, which setControlsAndCallbacks treats as locked.
     */
    public boolean getAutoOrientationEnabled() {
        int settings = 0;
        try {
            settings = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return settings != 0;
    }

    /**
     * Changes the icon only; unlike toggleRotationLock, it writes nothing to the system.
     */
    public void setRotationLockDrawable() {
        if (!lockRotation) {
            AnimationTools.animateResChange(context, rotationLockButton, R.drawable.ic_screen_rotation_white_24dp);
        } else {
            AnimationTools.animateResChange(context, rotationLockButton, R.drawable.ic_screen_lock_rotation_white_24dp);
        }
    }

    public void showLockRotationButton() {
        rotationLockButton.setVisibility(View.VISIBLE);
    }

    /**
     * Three-way handler for the start button. In the REPLAY state it restarts from zero and plays.
     * A player already set to play is paused. Otherwise the cover is removed, playback starts, and
     * the progress tick and auto-hide are scheduled.
     */
    public void toggleStartButton() {
        if (currentState == REPLAY_STATE) {
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.seekTo(0);
            setStartButtonDrawable(PLAYING_STATE);
            currentState = PLAYING_STATE;
            hideUIElementsWithInterval();
        } else if (exoPlayer.getPlayWhenReady()) {
            //player is playing
            exoPlayer.setPlayWhenReady(false);
            setStartButtonDrawable(PAUSED_STATE);
            currentState = PAUSED_STATE;
            Log.e("PLAYER", "PAUSED");
        } else if (!exoPlayer.getPlayWhenReady()) {
            if (cover.getVisibility() == VISIBLE) {
                cover.setVisibility(GONE);
            }
            exoPlayer.setPlayWhenReady(true);
            currentState = PLAYING_STATE;
            setStartButtonDrawable(PLAYING_STATE);
            Log.e("PLAYER", "PLAYING");
            initializeProgressUpdate();
            hideUIElementsWithInterval();
            // Setting play-when-ready alone does not restart media that has ended, so an ended
            // player is sent back to the start. This covers an end left without the REPLAY state,
            // such as when pause was called after the end.
            if (exoPlayer.getPlaybackState() == ExoPlayer.STATE_ENDED) {
                exoPlayer.seekTo(0);
            }
        }
    }

    /**
     * Runs a one-second tick while playback is requested and no seek drag is active. Each tick
     * draws the position, updates the buffered mark until all media is buffered, then posts the
     * next tick. Pausing or starting a drag ends the chain; toggleStartButton and
     * onSeekingGestureTerminated start it again.
     */
    public void initializeProgressUpdate() {
        if (exoPlayer.getPlayWhenReady() && !isSeekingGesture) {
            updatePositionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A seek gesture begun since this tick was posted keeps its preview time.
                    if (isSeekingGesture) return;
                    int position = (int) exoPlayer.getCurrentPosition();
                    bottomProgressBar.setProgress(position);
                    currentProgress.setText(stringForTime(position));
                    if (!totalBuffered) {
                        int buffered = (int) exoPlayer.getBufferedPosition();
                        bottomProgressBar.setSecondaryProgress(buffered);
                        if (exoPlayer.getBufferedPercentage() == 100) {
                            totalBuffered = true;
                        }
                    }
                    initializeProgressUpdate();
                }
            }, 1000);
        } else {
            Log.e("Stopping", "Video paused pausing interval thread");
        }
    }

    /**
     * Animates the start button and sets the icon for the given state; RELEASED_STATE and any
     * other value keep the current icon.
     */
    public void setStartButtonDrawable(int playerState) {
        applyAnimation(startButton, R.anim.scale_out);
        switch (playerState) {
            case PAUSED_STATE:
                startButton.setImageResource(R.drawable.jc_click_play_selector);
                break;
            case PLAYING_STATE:
                startButton.setImageResource(R.drawable.jc_click_pause_selector);
                break;
            case ERROR_STATE:
                startButton.setImageResource(R.drawable.jc_click_error_selector);
                break;
            case REPLAY_STATE:
                startButton.setImageResource(R.drawable.jc_replay_normal);
                break;
        }
        applyAnimation(startButton, R.anim.scale_in);
    }

    /**
     * Scales the view out, swaps the image when that animation ends, then scales it back in, so
     * the swap happens while the view is shrunk.
     */
    public void animateResourceChange(final ImageView view, @DrawableRes final int resourceId) {
        Animation hide = AnimationUtils.loadAnimation(context, R.anim.scale_out);
        hide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setImageResource(resourceId);
                applyAnimation(view, R.anim.scale_in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(hide);
    }

    /**
     * Starts the animation and applies the given visibility either when it begins or when it ends,
     * depending on startOrEnd; any other startOrEnd value leaves the visibility unchanged.
     */
    public void applyAnimation(final View view, @AnimRes int animationResId, final int visibility, final int startOrEnd) {
        Animation animation = AnimationUtils.loadAnimation(context, animationResId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (startOrEnd == SET_VISIBILITY_AT_START) {
                    view.setVisibility(visibility);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (startOrEnd == SET_VISIBILITY_AT_END) {
                    view.setVisibility(visibility);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Starts the animation without changing visibility, so the view ends with whatever visibility
     * it had before.
     */
    public void applyAnimation(final View view, @AnimRes int animationResId) {
        Animation animation = AnimationUtils.loadAnimation(context, animationResId);
        view.startAnimation(animation);
    }

    /**
     * Lets the caller react to the animation's lifecycle, as HideUiElementsRunnable does to make
     * views invisible once they have slid out.
     */
    public void applyAnimation(final View view, @AnimRes int animationResId, Animation.AnimationListener animationListener) {
        Animation animation = AnimationUtils.loadAnimation(context, animationResId);
        animation.setAnimationListener(animationListener);
        view.startAnimation(animation);
    }

    /**
     * Formats milliseconds as mm:ss, or as h:mm:ss from one hour on. For example, 65000 gives
     * 01:05 and 3725000 gives 1:02:05. Zero or less, or a full day or more, gives 00:00. Digits
     * follow the default locale.
     */
    public static String stringForTime(int timeMs) {
        String timeString = "00:00";
        if (timeMs > 0 && timeMs < 24 * 60 * 60 * 1000) {
            int totalSeconds = timeMs / 1000;
            int seconds = totalSeconds % 60;
            int minutes = (totalSeconds / 60) % 60;
            int hours = totalSeconds / 3600;
            StringBuilder mFormatBuilder = new StringBuilder();
            Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
            if (hours > 0) {
                timeString = mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            } else {
                timeString = mFormatter.format("%02d:%02d", minutes, seconds).toString();
            }
        }
        return timeString;
    }

    public void showVolumeControls() {
        AnimationTools.showView(context, volumeLayout);
    }

    public void hideVolumeControls() {
        AnimationTools.hideView(context, volumeLayout);
    }

    /**
     * Hiding is only requested, through a post to this view's queue, and HideUiElementsRunnable
     * skips it unless the state is PLAYING, so a tap while paused leaves the controls up. Showing
     * is immediate and schedules a hide three seconds later.
     */
    public void toggleUIElements() {
        if (isControlsShown) {
            post(new HideUiElementsRunnable());
        } else {
            showUIElements();
            hideUIElementsWithInterval();
        }
    }

    /**
     * Schedules the hide on the shared handler; it takes effect only if the state is still PLAYING
     * when it runs.
     */
    public void hideUIElementsWithInterval() {
        controlsHandler.postDelayed(new HideUiElementsRunnable(), 3000);
    }

    /**
     * Cancels pending hides on the shared handler and clears any running slide-out before starting
     * the show animations. The bottom progress bar animates in only if a fullscreen hide had made
     * it invisible.
     */
    public void showUIElements() {
        controlsHandler.removeCallbacksAndMessages(null);
        topLayout.clearAnimation();
        bottomLayout.clearAnimation();
        startButton.clearAnimation();
        bottomProgressBar.clearAnimation();
        isControlsShown = true;
        controlsLayout.setVisibility(View.VISIBLE);
        applyAnimation(topLayout, R.anim.popdownwindow);
        applyAnimation(bottomLayout, R.anim.slide_up);
        applyAnimation(startButton, R.anim.scale_in);
        startButton.setVisibility(View.VISIBLE);
        if (bottomProgressBar.getVisibility() == INVISIBLE) {
            applyAnimation(bottomProgressBar, R.anim.slide_up);
            bottomProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Because currentScreenSize starts at SIZE_NORMAL, fullscreen always comes first, so
     * setNormalScreen has a saved parent and params to restore.
     */
    public void toggleFullscreen() {
        if (currentScreenSize == SIZE_NORMAL) {
            setFullScreen();
        } else {
            setNormalScreen();
        }
    }

    /**
     * Moves this view out of its parent into the activity's content view at full size, and sets
     * the window's fullscreen flag to hide the status bar. The current layout params must be
     * RelativeLayout.LayoutParams and the context must lead to an Activity; otherwise the cast
     * fails or the call on a null activity throws.
     */
    public void setFullScreen() {
        currentScreenSize = SIZE_FULLSCREEN;
        fullScreenButton.setImageResource(R.drawable.ic_fullscreen_exit_white_24dp);
        mainViewParent = (ViewGroup) mainView.getParent();
        initialParams = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
        initialHeight = initialParams.height;
        ViewGroup content = (ViewGroup) scanForActivity(getContext()).findViewById(android.R.id.content);
        mainViewParent.removeView(mainView);
        content.addView(mainView, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        //hide status bar
        scanForActivity(getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Undoes setFullScreen using the parent and params it saved, then clears the fullscreen flag.
     * Before any setFullScreen call there is no saved parent to add the view back to.
     */
    public void setNormalScreen() {
        currentScreenSize = SIZE_NORMAL;
        fullScreenButton.setImageResource(R.drawable.ic_fullscreen_white_24dp);
        ViewGroup content = (ViewGroup) scanForActivity(getContext()).findViewById(android.R.id.content);
        content.removeView(mainView);
        mainViewParent.addView(mainView, initialParams);
        //show status bar
        scanForActivity(getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Follows the ContextWrapper chain through getBaseContext until it reaches an Activity; it
     * returns null for a null context or for a chain with no Activity.
     */
    public static Activity scanForActivity(Context context) {
        if (context == null)
            return null;
        else if (context instanceof Activity)
            return (Activity) context;
        else if (context instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        return null;
    }

    /**
     * Sizes the video surface to fit inside the display while keeping the video's aspect ratio.
     * Example: a 1920x1080 video (1.78) on a 1080x1920 portrait display (0.5625) is wider, so the
     * surface is 1080 wide and 1080 / 1.78 = 607 high. A 4:3 video on a 1920x1080 landscape
     * display is narrower, so the surface is 1080 high and 1440 wide.
     */
    public void setVideoSize() {
        float videoProportion = (float) videoWidth / (float) videoHeight;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        float screenProportion = (float) screenWidth / (float) screenHeight;
        ViewGroup.LayoutParams lp = exoPlayerView.getVideoSurfaceView().getLayoutParams();

        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        exoPlayerView.getVideoSurfaceView().setLayoutParams(lp);
    }

    /**
     * Same fit as setVideoSize, but measured against the given height instead of the display
     * height.
     */
    private void setVideoSize(int desiredHeight) {
        float videoProportion = (float) videoWidth / (float) videoHeight;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = desiredHeight;
        float screenProportion = (float) screenWidth / (float) screenHeight;
        ViewGroup.LayoutParams lp = exoPlayerView.getVideoSurfaceView().getLayoutParams();

        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        exoPlayerView.getVideoSurfaceView().setLayoutParams(lp);
    }

    /**
     * Load policy for the player. Loading runs until at least 15 s of media is buffered, stops
     * above 30 s, and between the two keeps its previous decision. Playback starts after 2.5 s is
     * buffered, or after 5 s following a rebuffer. The allocator's byte target is the sum of the
     * default buffer sizes of the renderers that have a selected track.
     */
    public static class CustomLoadControl implements LoadControl {
        /**
         * The default minimum duration of media that the player will attempt to ensure is buffered at all
         * times, in milliseconds.
         */
        public static final int DEFAULT_MIN_BUFFER_MS = 15000;
        /**
         * The default maximum duration of media that the player will attempt to buffer, in milliseconds.
         */
        public static final int DEFAULT_MAX_BUFFER_MS = 30000;
        /**
         * The default duration of media that must be buffered for playback to start or resume following a
         * user action such as a seek, in milliseconds.
         */
        public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;
        /**
         * The default duration of media that must be buffered for playback to resume after a rebuffer,
         * in milliseconds. A rebuffer is defined to be caused by buffer depletion rather than a user
         * action.
         */
        public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

        /**
         * Which side of the minimum and maximum buffer durations the current buffer lies on.
         */
        private static final int ABOVE_HIGH_WATERMARK = 0;
        private static final int BETWEEN_WATERMARKS = 1;
        private static final int BELOW_LOW_WATERMARK = 2;

        private final DefaultAllocator allocator;

        private final long minBufferUs;
        private final long maxBufferUs;
        private final long bufferForPlaybackUs;
        private final long bufferForPlaybackAfterRebufferUs;

        /**
         * Byte target for the allocator, recomputed on each track selection and cleared by reset.
         */
        private int targetBufferSize;
        /**
         * Whether the last shouldContinueLoading call asked for loading; the rule between the two
         * watermarks depends on it.
         */
        private boolean isBuffering;

        /**
         * Constructs a new instance, using the {@code DEFAULT_*} constants defined in this class.
         */
        public CustomLoadControl() {
            this(new DefaultAllocator(true, 64 * 1024));
        }

        /**
         * Constructs a new instance, using the {@code DEFAULT_*} constants defined in this class.
         *
         * @param allocator The {@link DefaultAllocator} used by the loader.
         */
        public CustomLoadControl(DefaultAllocator allocator) {
            this(allocator, DEFAULT_MIN_BUFFER_MS, DEFAULT_MAX_BUFFER_MS, DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                    DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
        }

        /**
         * Constructs a new instance.
         *
         * @param allocator                          The {@link DefaultAllocator} used by the loader.
         * @param minBufferMs                        The minimum duration of media that the player will attempt to
         *                                           ensure is buffered at all times, in milliseconds.
         * @param maxBufferMs                        The maximum duration of media that the player will attempt to
         *                                           buffer, in milliseconds.
         * @param bufferForPlaybackMs                The duration of media that must be buffered for playback to start
         *                                           or resume following a user action such as a seek, in milliseconds.
         * @param bufferForPlaybackAfterRebufferMs   The default duration of media that must be buffered
         *                                           for playback to resume after a rebuffer, in milliseconds. A
         *                                           rebuffer is defined to be caused by buffer depletion rather
         *                                           than a user action.
         */
        public CustomLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
                                 long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
            this.allocator = allocator;
            // Durations are stored in microseconds so they compare directly with the buffered
            // durations the player passes in; for example, 15000 ms becomes 15000000 us.
            this.minBufferUs = minBufferMs * 1000L;
            this.maxBufferUs = maxBufferMs * 1000L;
            this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
            this.bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
        }

        @Override
        public void onPrepared() {
            reset(false);
        }

        @Override
        public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups,
                                     TrackSelections<?> trackSelections) {
            // With video and audio renderers both selected, the target is the default video buffer
            // size plus the default audio buffer size; renderers without a selection add nothing.
            targetBufferSize = 0;
            for (int i = 0; i < renderers.length; i++) {
                if (trackSelections.get(i) != null) {
                    targetBufferSize += Util.getDefaultBufferSize(renderers[i].getTrackType());
                }
            }
            allocator.setTargetBufferSize(targetBufferSize);
        }

        /**
         * Stopping and releasing also reset the allocator, while preparing keeps its memory.
         */
        @Override
        public void onStopped() {
            reset(true);
        }

        @Override
        public void onReleased() {
            reset(true);
        }

        @Override
        public Allocator getAllocator() {
            return allocator;
        }

        @Override
        public boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering) {
            // With the defaults, starting after a seek needs 2500000 us buffered and resuming
            // after a rebuffer needs 5000000 us; a requirement of zero or less lets playback start
            // at once.
            long minBufferDurationUs = rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
            return minBufferDurationUs <= 0 || bufferedDurationUs >= minBufferDurationUs;
        }

        @Override
        public boolean shouldContinueLoading(long bufferedDurationUs) {
            // Below 15 s it always loads, and above 30 s it never does. In between, it keeps
            // loading only if it was already loading and the allocator has not reached the byte
            // target. For example, a player that stopped loading at 31 s stays stopped at 20 s
            // until the buffer drains below 15 s.
            int bufferTimeState = getBufferTimeState(bufferedDurationUs);
            boolean targetBufferSizeReached = allocator.getTotalBytesAllocated() >= targetBufferSize;
            isBuffering = bufferTimeState == BELOW_LOW_WATERMARK
                    || (bufferTimeState == BETWEEN_WATERMARKS && isBuffering && !targetBufferSizeReached);
            return isBuffering;
        }

        private int getBufferTimeState(long bufferedDurationUs) {
            return bufferedDurationUs > maxBufferUs ? ABOVE_HIGH_WATERMARK
                    : (bufferedDurationUs < minBufferUs ? BELOW_LOW_WATERMARK : BETWEEN_WATERMARKS);
        }

        /**
         * Clears the byte target and the buffering flag; only the stop and release paths also
         * reset the allocator.
         */
        private void reset(boolean resetAllocator) {
            targetBufferSize = 0;
            isBuffering = false;
            if (resetAllocator) {
                allocator.reset();
            }
        }

    }

    /**
     * Hides the overlay only when the state is PLAYING and the controls are shown. The flag drops
     * at once, the top bar slides up, the bottom bar slides down and then makes the whole controls
     * layout invisible, and the start button scales out. The bottom progress bar is hidden only in
     * fullscreen.
     */
    class HideUiElementsRunnable implements Runnable {
        @Override
        public void run() {
            if (currentState == PLAYING_STATE) {
                // Make controls disappear || Only when this controls are being shown
                // Also make sure the player is playing
                if (isControlsShown) {
                    isControlsShown = false;
                    Animation.AnimationListener setControlsLayoutVisibilityListener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            controlsLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    };
                    Animation.AnimationListener startButtonVisibilityListener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            startButton.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    };
                    Animation.AnimationListener bottomBarListener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            bottomProgressBar.setVisibility(INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    };
                    applyAnimation(topLayout, R.anim.slide_up_from_position);
                    applyAnimation(bottomLayout, R.anim.slide_down, setControlsLayoutVisibilityListener);
                    applyAnimation(startButton, R.anim.scale_out, startButtonVisibilityListener);
                    if (currentScreenSize == SIZE_FULLSCREEN) {
                        applyAnimation(bottomProgressBar, R.anim.slide_down, bottomBarListener);
                    }
                }
            }
        }
    }

    /**
     * Returns the SHA-1 digest of the string's UTF-8 bytes as 40 uppercase hex digits. The checked
     * exceptions are rethrown unchecked because every Java platform must support both SHA-1 and
     * UTF-8.
     */
    public static String sha1(String inputString) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            final byte[] bytes = inputString.getBytes("UTF-8");
            md.update(bytes, 0, bytes.length);
            final byte[] sha1hash = md.digest();
            return getHexString(sha1hash);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes two characters per byte, high nibble first. For the byte -81 (0xAF), b >> 4
     * sign-extends to -6, and masking with 0xf gives 10, so the output is "AF"; the mask keeps
     * negative bytes inside the table. An empty array gives an empty string.
     */
    public static String getHexString(byte[] bytes) {
        final char[] chars = new char[2 * bytes.length];
        int i = 0;
        for (byte b : bytes) {
            chars[i++] = HEX_DIGITS[(b >> 4) & 0xf];
            chars[i++] = HEX_DIGITS[b & 0xf];
        }
        return new String(chars);
    }

    // Controlling and listening callbacks
    public void pause() {
        // Pauses through play-when-ready and shows the play icon. The progress tick is not stopped
        // directly; it ends at its next run.
        exoPlayer.setPlayWhenReady(false);
        currentState = PAUSED_STATE;
        setStartButtonDrawable(currentState);
    }

    /**
     * Called when playback ends; the REPLAY state makes the next tap on the start button seek to
     * zero.
     */
    public void setReplayState() {
        currentState = REPLAY_STATE;
        setStartButtonDrawable(currentState);
    }

    /**
     * Unlike toggleStartButton, this neither hides the cover nor starts the progress tick or the
     * auto-hide.
     */
    public void play() {
        currentState = PLAYING_STATE;
        exoPlayer.setPlayWhenReady(true);
        setStartButtonDrawable(currentState);
    }

    /**
     * Pauses and then frees the player. Afterwards exoPlayer holds a released player, and only a
     * new prepareInstance call gives the view a usable one.
     */
    public void release() {
        // make sure to pause or release when the view wont be used anymore
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.release();
    }

    public boolean isPlaying() {
        // True if either the view's state or the player's play-when-ready flag says playing, so a
        // buffering player that was asked to play also counts.
        return exoPlayer != null && (currentState == PLAYING_STATE || exoPlayer.getPlayWhenReady());
    }

    public void seekTo(long position) {
        exoPlayer.seekTo(position);
    }

    public int getCurrentPosition() {
        // Position in milliseconds, narrowed to int.
        return (int) exoPlayer.getCurrentPosition();
    }

    public void setVideoThumb(Bitmap bitmap) {
        // Sets the image shown over the surface before playback; toggleStartButton hides it on the
        // first play.
        cover.setImageBitmap(bitmap);
    }

    /**
     * Fired on every entry into the ready state, not just the first.
     */
    interface OnPreparedListener {
        public void onPrepared();
    }

    /**
     * Receives the down, move and up events of a touch that began while this listener was set; the
     * touch handler ignores the returned boolean.
     */
    interface OnWindowMoveListener {
        public boolean onWindowMove(final MotionEvent event);
    }

    /**
     * Fired at most once per registration, because the view clears the listener after calling it.
     */
    interface OnPlaybackEndedListener {
        public void onPlaybackEnded();
    }

    /**
     * Fired on player errors, just before the view switches to ERROR_STATE.
     */
    interface OnPlaybackError {
        public void onPlaybackError(ExoPlaybackException error);
    }

    /**
     * Receives the lock state after the button has toggled it; true means rotation is locked.
     */
    interface OnRotationButtonClickListener {
        public void onRotationButtonClick(boolean lockRotation);
    }
}
