/*
 * Plays a video from a path or content URI, either full screen in this activity or in a draggable
 * overlay window, and can step through a list of paths passed by intent. Control runs mostly
 * through the play button's click handler: waitBeforePlaying, next, previous, completion and the
 * stream's onPrepared all trigger it with performClick. createHeadView rebinds every view field to
 * a copy of the layout inflated into the overlay, and the fullScreen handler rebinds them back, so
 * setClickListeners must run again after each swap. Resume positions are kept per path in
 * SharedPreferences and in last plus wasPaused, which the play handler reads after starting the
 * player. The seekbar executor reads mPlayer every second, so code that releases the player
 * usually shuts it down too.
 */
package com.dranotra.pg.YDownload;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VideoActivity extends Activity {

    /**
     * Null whenever no player is prepared; the play handler then builds a new one through
     * prepareVideoPlayer.
     */
    MediaPlayer mPlayer;
    SurfaceView surface;
    TextView currentPosition, pipButton, totalDuration;
    SeekBar seekBar;
    RelativeLayout buttonsLayout, videoPlayerLayout;
    ImageView fullScreen, next, previous, pipVideoSize;
    ScheduledExecutorService service;
    /**
     * Position in milliseconds that the play handler seeks to after starting, but only while
     * wasPaused is true.
     */
    int last;
    SharedPreferences settings;
    boolean wasPaused;
    ImageView play;
    WindowManager.LayoutParams params;
    WindowManager wm;
    String videoPath;
    ImageView closeVideo;
    String[] videoList;
    View pipView;
    String totalD;
    boolean isContentUri;
    /**
     * True while the overlay window is shown; onPause and onResume then leave the player alone.
     */
    boolean PIP;
    private Handler mHandler = new Handler();
    private Handler mHandlerPlay = new Handler();
    private Handler mHandlerDoubleclick = new Handler();
    /**
     * Counts taps on the video area up to 2; the 800 ms runnable in scheduleHideControls and a
     * drag in the overlay reset it to 0.
     */
    int doubleTap = 0;
    /**
     * Overlay window size in pixels, used by createHeadView and changed by the size menu through
     * updatePipParameters.
     */
    int width = 400;
    int height = 400;
    /**
     * Tracks what the play button will do next: true makes the next click pause, false makes it
     * start.
     */
    Boolean isPlaying = false;
    /**
     * Set by catchIntent for files opened from another app, so setClickListeners keeps next and
     * previous hidden.
     */
    boolean singlePlay = false;
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // [START Google and Analytics ]
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("VIDEO PLAYER");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // [END Google and Analytics]

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_videoplayer);
        play = findViewById(R.id.unreleaseSurface);
        closeVideo = findViewById(R.id.replay);
        seekBar = findViewById(R.id.videoPlayerSeekbar);
        videoPlayerLayout = findViewById(R.id.videoPlayerLayout);
        buttonsLayout = findViewById(R.id.buttonsLayout);
        fullScreen = findViewById(R.id.fullscreen);
        surface = findViewById(R.id.videoPlayer);
        pipButton = findViewById(R.id.pipButton);
        currentPosition = findViewById(R.id.currentPosition);
        totalDuration = findViewById(R.id.totalDuration);
        next = findViewById(R.id.playNextVideo);
        previous = findViewById(R.id.previousVideo);
        pipVideoSize = findViewById(R.id.optionsMenuVideo);

        // catchIntent runs after the views are found, because it hides next and previous. The
        // intent extras are used only when it did not set videoPath.
        catchIntent();
        if (videoPath == null) {
            try {
                Intent i = getIntent();
                videoPath = (i.getStringExtra("path"));
                videoList = i.getStringArrayExtra("videoList");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setClickListeners();
        // Read by the close, back and pause handlers, all of which run after onCreate.
        settings = getSharedPreferences("your_prefs", MODE_PRIVATE);

        try {
            Uri uri = Uri.parse(videoPath);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(this, uri);
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mmr.release();
            // The duration decides whether the saved position is worth resuming. Example: for a
            // 60000 ms video a saved 59000 is past 58000, so playback starts from 0 and wasPaused
            // stays false.
            int millSecond = Integer.parseInt(durationStr);
            if (settings.contains(videoPath)) {
                last = settings.getInt(videoPath, 0);
                if (last > 0 && last <= (millSecond - 2000)) {
                    createToast(getString(R.string.resumingPlay), 0);
                    wasPaused = true;
                    last = settings.getInt(videoPath, 0);
                    waitBeforePlaying();
                } else
                    waitBeforePlaying();
            } else
                waitBeforePlaying();
        } catch (Exception e) {

        }
    }

    /**
     * Binds handlers to whichever view set the fields hold now, either the activity's or the
     * overlay's. It is called again after every swap, because the new views have no listeners.
     */
    public void setClickListeners() {
        // The size menu applies only to the overlay window, and the overlay button is shown only
        // outside it.
        if (PIP)
            pipVideoSize.setVisibility(View.VISIBLE);
        else
            pipVideoSize.setVisibility(View.GONE);

        if (pipButton.getVisibility() == View.GONE && !PIP) {
            pipButton.setVisibility(View.VISIBLE);
        }

        if (singlePlay) {
            next.setVisibility(View.GONE);
            previous.setVisibility(View.GONE);
        } else {
            next.setVisibility(View.VISIBLE);
            previous.setVisibility(View.VISIBLE);
        }

        pipVideoSize.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // The menu entries map to square overlay sizes, and each choice rebuilds the
                // overlay at that size.
                PopupMenu popupMenu = new PopupMenu(getApplicationContext(), surface);
                popupMenu.inflate(R.menu.popup_menu_videosize);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.size400:
                                updatePipParameters(400, 400);
                                break;
                            case R.id.size500:
                                updatePipParameters(500, 500);
                                break;
                            case R.id.size600:
                                updatePipParameters(600, 600);
                                break;
                            case R.id.size700:
                                updatePipParameters(700, 700);
                                break;
                        }

                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        pipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Without overlay permission on API 23+, the system settings screen is opened
                // instead and the overlay is not created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, permissions.DRAW_OVER_APPS);
                } else {
                    if (mPlayer != null) {
                        // The position is stored before createHeadView releases the player, so the
                        // overlay resumes where the activity stopped.
                        last = mPlayer.getCurrentPosition();
                        wasPaused = true;
                    }
                    pipButton.setVisibility(View.GONE);
                    createHeadView();
                }
            }
        });

        closeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    settings.edit().putInt(videoPath, mPlayer.getCurrentPosition()).apply();
                    service.shutdown();
                    mPlayer.release();
                    mPlayer = null;
                }
                // The overlay window is not part of the activity, so finishing leaves it up.
                if (PIP) {
                    wm.removeView(pipView);
                }
                finish();
            }
        });

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current path's index in the list decides where previous moves.
                List<String> list = Arrays.asList(videoList);
                int pos = list.indexOf(videoPath);
                // More than 5 s into a video, previous restarts it instead of moving back. At
                // index 0 it wraps to the last entry.
                // After onResume the player is gone until play is pressed; then it moves back.
                if (mPlayer != null && mPlayer.getCurrentPosition() > 5000) {
                    mPlayer.seekTo(0);
                } else if (pos != 0) {
                    pos--;
                    videoPath = videoList[pos];
                    // While playing, the first click pauses through the play handler. The player
                    // is then released and wasPaused cleared, so the second click builds a player
                    // for the new path and starts it from 0.
                    play.performClick();
                    mPlayer.pause();
                    mPlayer.release();
                    mPlayer = null;
                    wasPaused = false;
                    play.performClick();
                } else {
                    // Example: with list [a, b, c], at a and under 5 s in, previous moves to c.
                    pos = videoList.length - 1;
                    videoPath = videoList[pos];
                    play.performClick();
                    mPlayer.pause();
                    mPlayer.release();
                    mPlayer = null;
                    wasPaused = false;
                    play.performClick();
                }

            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<String> list = Arrays.asList(videoList);
                // indexOf gives -1 for a path not in the list, which is not the last index, so
                // next then moves to index 0.
                int pos = list.indexOf(videoPath);
                if (pos != videoList.length - 1) {
                    pos++;
                    videoPath = videoList[pos];
                    play.performClick();
                    mPlayer.pause();
                    mPlayer.release();
                    mPlayer = null;
                    wasPaused = false;
                    play.performClick();
                } else {
                    // From the last entry, next wraps to the first.
                    pos = 0;
                    videoPath = videoList[pos];
                    play.performClick();
                    mPlayer.pause();
                    mPlayer.release();
                    mPlayer = null;
                    wasPaused = false;
                    play.performClick();
                }
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mPlayer != null && isPlaying) {
                    isPlaying = false;
                    mPlayer.pause();
                    // Pausing stops the seekbar executor. The start branch restarts it only when
                    // it was shut down, because prepareVideoPlayer already starts one when it
                    // creates a player.
                    service.shutdown();
                    play.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    try {
                        play.setImageResource(android.R.drawable.ic_media_pause);
                        prepareVideoPlayer();
                        mPlayer.start();
                        isPlaying = true;
                        if (service.isShutdown()) setSeekBar();
                        totalDuration.setText(getFormattedDuration(mPlayer.getDuration()));
                        // The seek comes after start and consumes the saved position once, so
                        // later play taps do not jump back.
                        if (wasPaused) {
                            mPlayer.seekTo(last);
                            wasPaused = false;
                        }
                    } catch (Exception e) {
                        if (isContentUri) {
                            createToast("Please open the file from the app or via another media player", Toast.LENGTH_LONG);
                        }
                        e.printStackTrace();
                    }
                }
            }
        });
        videoPlayerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the video area toggles the controls with a fade. The view's visibility
                // changes only when the animation ends.
                if (buttonsLayout.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            buttonsLayout.setVisibility(View.GONE);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    buttonsLayout.startAnimation(anim);

                } else if (buttonsLayout.getVisibility() == View.GONE) {
                    // Showing the controls also queues the automatic hide.
                    scheduleHideControls();
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            buttonsLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    buttonsLayout.startAnimation(anim);
                }
                if (doubleTap < 2) {
                    doubleTap++;
                }
            }
        });
        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the overlay: the position is saved, the overlay and its player are
                // removed, and the fields are pointed back at the activity's views. The activity
                // is then brought forward and playback restarts from last.
                if (PIP) {
                    PIP = false;
                    wasPaused = true;
                    last = mPlayer.getCurrentPosition();
                    wm.removeView(pipView);
                    if (mPlayer != null) {
                        service.shutdown();
                        mPlayer.release();
                    }
                    mPlayer = null;
                    play = findViewById(R.id.unreleaseSurface);
                    seekBar = findViewById(R.id.videoPlayerSeekbar);
                    videoPlayerLayout = findViewById(R.id.videoPlayerLayout);
                    currentPosition = findViewById(R.id.currentPosition);
                    totalDuration = findViewById(R.id.totalDuration);
                    buttonsLayout = findViewById(R.id.buttonsLayout);
                    fullScreen = findViewById(R.id.fullscreen);
                    pipButton = findViewById(R.id.pipButton);
                    surface = findViewById(R.id.videoPlayer);
                    setClickListeners();
                    Intent i = new Intent(getApplicationContext(), VideoActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                    waitBeforePlaying();
                } else {
                    // Outside the overlay this only switches between portrait and landscape, and
                    // only if one of them was requested earlier. The surface is then refitted.
                    if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        setMediaplayerSurface();
                    } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        setMediaplayerSurface();
                    }
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionList, int[] result) {
        super.onRequestPermissionsResult(requestCode, permissionList, result);
        // Mirrors the granted branch of the overlay button: it stores the position and opens the
        // overlay.
        if (requestCode == permissions.DRAW_OVER_APPS) {
            if (result[0] == PackageManager.PERMISSION_GRANTED) {
                if (mPlayer != null) {
                    last = mPlayer.getCurrentPosition();
                    wasPaused = true;
                }
                pipButton.setVisibility(View.GONE);
                createHeadView();
            }
        }
    }

    /**
     * Handles videos opened from other apps through ACTION_VIEW with a MIME type. Such a video
     * plays alone, with no list.
     */
    public void catchIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            Uri uri = intent.getData();
            // Content URIs set isContentUri, which picks the hint toast if playback later fails.
            // They are kept whole, since only their provider can resolve them.
            String path = uri.getPath();
            // File URIs use their path, and content URIs keep their full string.
            if (("" + uri).startsWith("content")) {
                isContentUri = true;
                path = uri.toString();
            }

            videoPath = path;
            next.setVisibility(View.GONE);
            previous.setVisibility(View.GONE);
            singlePlay = true;
            Log.e("path", path);
        }
    }

    /**
     * Posts the paused notification under id 0, the same id that onResume and onBackPressed
     * cancel. Tapping it reopens the activity with the current path and list, and
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent.
     */
    public void createNotificationPlaying(String name, String doing, boolean persistent) {
        int notificationId = 0;
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), VideoActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("path", videoPath)
                        .putExtra("videoList", videoList),
                PendingIntent.FLAG_CANCEL_CURRENT
        );
        NotificationCompat.Builder notificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(android.R.drawable.ic_media_pause)
                .setContentTitle("VideoPlayer")
                .setContentText(doing)
                .setVibrate(null)
                .setSound(null)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(Color.parseColor("#1aadce"));

        // A persistent notification is ongoing, so the user cannot swipe it away.
        if (persistent) {
            notificationBuilder.setOngoing(true);
        } else {
            notificationBuilder.setOngoing(false);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
    }

    /**
     * Formats milliseconds as HH:MM:SS and drops the hour field when it is zero. Example: 3725000
     * gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, so "01:02:05". 65000 gives "00:01:05",
     * shortened to "01:05".
     */
    public String getFormattedDuration(int millisUntilFinished) {
        String time = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
        );
        if (time.startsWith("00:"))
            time = time.substring(3);
        return time;
    }

    /**
     * Builds a player only when none exists. Otherwise it just reattaches the current surface,
     * which matters after the surface was swapped.
     */
    public void prepareVideoPlayer() {

        if (mPlayer == null) {
            // RTSP streams are prepared asynchronously. For other sources MediaPlayer.create
            // prepares synchronously and returns null on failure.
            if (videoPath.startsWith("rtsp")) {
                mPlayer = new MediaPlayer();
                try {
                    mPlayer.setDataSource(getApplicationContext(), Uri.parse(videoPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // start() fails while the stream prepares, so play is clicked again once it is
                // ready.
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        play.performClick();
                    }
                });
                mPlayer.prepareAsync();
                setMediaplayerSurface();
                setSeekBar();
            } else {
                mPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(videoPath));
                setMediaplayerSurface();
                setSeekBar();
            }
        } else {
            setMediaplayerSurface();
        }

        mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                setMediaplayerSurface();
            }
        });

        // With a list, playback moves on through next, wrapping at the end. Without one, isPlaying
        // is still true, so the play click takes the pause branch and leaves the video rewound and
        // paused.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (videoList != null) {
                    next.performClick();
                } else {
                    mp.seekTo(0);
                    play.performClick();
                }
            }
        });
    }

    /**
     * Only Toast.LENGTH_SHORT and LENGTH_LONG show anything; any other length is ignored.
     */
    public void createToast(String msg, int length) {
        if (length == Toast.LENGTH_SHORT) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        } else if (length == Toast.LENGTH_LONG) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Must be called after each surface swap or player rebuild, because the player draws only into
     * the holder it was given.
     */
    public void setMediaplayerSurface() {
        SurfaceHolder surfaceHolder = surface.getHolder();
        mPlayer.setDisplay(surfaceHolder);
        mPlayer.setScreenOnWhilePlaying(true);
        setVideoSize();
    }

    /**
     * Fits the video inside the display while keeping its aspect ratio. Example: a 1920x1080 video
     * (1.78) on a 1080x1920 screen (0.5625) gets width 1080 and height 1080 / 1.78 = 607. The
     * display size is used even when the surface is in the overlay.
     */
    private void setVideoSize() {
        int videoWidth = mPlayer.getVideoWidth();
        int videoHeight = mPlayer.getVideoHeight();
        float videoProportion = (float) videoWidth / (float) videoHeight;

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        float screenProportion = (float) screenWidth / (float) screenHeight;

        android.view.ViewGroup.LayoutParams lp = surface.getLayoutParams();

        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        surface.setLayoutParams(lp);
    }

    public void setSeekBar() {
        // The maximum is the duration in milliseconds, so progress values are positions that can
        // be passed straight to seekTo and the formatter.
        seekBar.setMax(mPlayer.getDuration());
        seekbarService();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    currentPosition.setText(getFormattedDuration(progress));
                } catch (Exception e) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only when the drag ends, not on every progress change.
                mPlayer.seekTo(seekBar.getProgress());
            }
        });
    }

    /**
     * After 3 s the controls fade if the video is playing and past 5 s. While the position is
     * under 5 s the check reschedules itself. Example: shown at 1 s, checked at 4 s and
     * rescheduled, then faded at 7 s.
     */
    public void scheduleHideControls() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null) return;
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        buttonsLayout.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // A player released by onPause throws here, which ends the checks.
                try {
                    if (buttonsLayout.getVisibility() == View.VISIBLE && mPlayer.isPlaying() && mPlayer.getCurrentPosition() > 5000)
                        buttonsLayout.startAnimation(anim);
                    if (mPlayer.getCurrentPosition() < 5000) {
                        scheduleHideControls();
                    }
                } catch (Exception e) {

                }
            }
        }, 3000);
        mHandlerDoubleclick.postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleTap = 0;
            }
        }, 800);
    }

    /**
     * Each call creates a new single-thread executor, so the old one must be shut down before a
     * new player calls this. The 1 µs fixed delay plus the 1 s sleep inside the task give about
     * one update per second.
     */
    public void seekbarService() {
        service = Executors.newScheduledThreadPool(1);
        service.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                seekBar.setProgress(mPlayer.getCurrentPosition());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, 1, 1, TimeUnit.MICROSECONDS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removes the paused notification posted by onPause.
        cancelNotification(getApplication(), 0);
        // The overlay's player keeps playing while the activity is away, so it is kept.
        if (mPlayer != null && !PIP) {
            buttonsLayout.setVisibility(View.VISIBLE);
            // onPause already released this player, so only the reference is dropped. The next
            // play tap builds a new one and seeks to last.
            mPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // In overlay mode the video keeps showing and keeps its player, so no paused notification
        // is posted; a player that is closed posts none either.
        if (!PIP && !isFinishing()) createNotificationPlaying("", getString(R.string.paused), false);
        if (mPlayer != null && !PIP) {
            // The position goes both to preferences, for later launches, and to last with
            // wasPaused, for the next play tap. isPlaying is left unchanged.
            settings.edit().putInt(videoPath, mPlayer.getCurrentPosition()).apply();
            last = mPlayer.getCurrentPosition();
            wasPaused = true;
            mPlayer.pause();
            mPlayer.release();
            play.setImageResource(android.R.drawable.ic_media_play);
            service.shutdown();
        }
    }

    @Override
    public void onBackPressed() {
        if (mPlayer != null) {
            // The position is saved so a later launch of this path can resume.
            settings.edit().putInt(videoPath, mPlayer.getCurrentPosition()).apply();

            service.shutdown();
            mPlayer.release();
            mPlayer = null;
        }
        cancelNotification(getApplication(), 0);
        super.onBackPressed();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Moves playback into a floating window. The activity's player is released and the task goes
     * to the back. The same layout is inflated into a TYPE_PHONE window that cannot take focus,
     * and every view field is rebound to the overlay copy, so all later handlers act on the
     * overlay.
     */
    private void createHeadView() {
        PIP = true;
        if (mPlayer != null) {
            service.shutdown();
            mPlayer.release();
            mPlayer = null;
        }

        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // The window sits at the top of the screen, using the current width and height.
        params.gravity = Gravity.TOP;
        params.height = height;
        params.width = width;
        moveTaskToBack(true);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        pipView = inflater.inflate(R.layout.activity_videoplayer, null);
        RelativeLayout layout = pipView.findViewById(R.id.PIP);
        play = pipView.findViewById(R.id.unreleaseSurface);
        seekBar = pipView.findViewById(R.id.videoPlayerSeekbar);
        videoPlayerLayout = pipView.findViewById(R.id.videoPlayerLayout);
        buttonsLayout = pipView.findViewById(R.id.buttonsLayout);
        fullScreen = pipView.findViewById(R.id.fullscreen);
        pipButton = pipView.findViewById(R.id.pipButton);
        currentPosition = pipView.findViewById(R.id.currentPosition);
        totalDuration = pipView.findViewById(R.id.totalDuration);
        next = pipView.findViewById(R.id.playNextVideo);
        previous = pipView.findViewById(R.id.previousVideo);
        closeVideo = pipView.findViewById(R.id.replay);
        pipVideoSize = pipView.findViewById(R.id.optionsMenuVideo);

        pipButton.setVisibility(View.GONE);
        surface = pipView.findViewById(R.id.videoPlayer);

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        wm.addView(pipView, params);
        // ACTION_DOWN records the start and returns false, so a tap still reaches the click
        // listener. ACTION_MOVE moves the window by the raw finger delta: with the window at
        // (0,0), a down at (100,200) and a move to (150,260) place it at (50,60).
        videoPlayerLayout.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        params.x = initialX + ((int) (event.getRawX() - initialTouchX));
                        params.y = initialY + ((int) (event.getRawY() - initialTouchY));
                        wm.updateViewLayout(pipView, params);
                        doubleTap = 0;
                        return true;
                }
                return false;
            }
        });
        // Rebinding listeners shows the size menu and hides the overlay button. Playback then
        // resumes from last.
        setClickListeners();
        waitBeforePlaying();
    }

    /**
     * Runs 500 ms later on the main looper. It starts playback through the play handler and
     * toggles the controls; showing them also queues their auto-hide.
     */
    public void waitBeforePlaying() {
        mHandlerPlay.postDelayed(new Runnable() {
            @Override
            public void run() {
                play.performClick();
                videoPlayerLayout.performClick();
                doubleTap = 0;

            }
        }, 500);
    }

    /**
     * Resizes the overlay by rebuilding it. The size and position are stored, the player and
     * window are torn down, and the hidden overlay button is clicked so createHeadView runs again
     * with the new size. performClick still fires a listener on a gone view.
     */
    public void updatePipParameters(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
        params.height = height;
        params.width = width;

        if (mPlayer != null) {
            last = mPlayer.getCurrentPosition();
            wasPaused = true;
            service.shutdown();
            mPlayer.release();
            mPlayer = null;
        }
        wm.removeView(pipView);
        pipButton.performClick();
    }

}
