/*
 * Takes the video from the intent and starts LoadVideo, whose run fills in on a background thread
 * whatever the intent lacked: the item from the watch page and the stream link from
 * YoutubeMP4Extractor. Its handleMessage then runs on the main thread, showing the texts and
 * cover, recording the video in history and channel usage, and setting up the player. The
 * notification manager and the receiver tie background play to the lifecycle: onStop starts a
 * notification or pauses, onStart clears it, and onDestroy unregisters, clears and releases the
 * player.
 */
package com.dranotra.pg.YDownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Plays one video: the extra "item" (a YoutubeItem), or the Intent.EXTRA_TEXT link, whose watch
 * page then gives the title, channel and views. "mp4link" skips the stream lookup and
 * "last_position" is where playback starts. With background play on, leaving the screen while
 * playing keeps the video going under a notification whose button toggles it.
 */
public class ActivityYoutubeItem extends AppCompatActivity {

    CustomExoPlayerView player;
    YoutubeItem item;
    String link;
    String mp4Link;
    int lastPosition;
    TextView videoName, channelName, videoViews;
    SharedPreferences preferences;
    BackgroundNotificationManager notificationManager;
    /**
     * Handles the notification's play button: the player is flipped first and the notification
     * then redrawn to match it.
     */
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.TOGGLE_PLAY.equals(intent.getStringExtra(Constants.MEDIA_CONTROLLER))) {
                player.toggleStartButton();
                notificationManager.updateNotificationPlay();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_item);
        player = (CustomExoPlayerView) findViewById(R.id.player);
        player.showLockRotationButton();
        videoName = (TextView) findViewById(R.id.videoName);
        channelName = (TextView) findViewById(R.id.channelName);
        videoViews = (TextView) findViewById(R.id.videoViews);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = new BackgroundNotificationManager(this);
        // Registered here and unregistered in onDestroy, so the button keeps working while the
        // screen is stopped during background play.
        registerReceiver(mediaReceiver, new IntentFilter("MEDIA_RECIEVER_FILTER"));
        item = (YoutubeItem) getIntent().getSerializableExtra("item");
        // Without an item the shared text is taken as the link, and item stays null until
        // LoadVideo reads the watch page.
        link = item != null ? item.link : getIntent().getStringExtra(Intent.EXTRA_TEXT);
        mp4Link = getIntent().getStringExtra(Constants.MP4_LINK_EXTRA);
        lastPosition = getIntent().getIntExtra(Constants.LAST_POSITION_EXTRA, 0);
        new Thread(new LoadVideo()).start();
    }

    /**
     * Throws when the page has no channel link, because first() then returns null.
     */
    static YoutubeItem readWatchPage(String link) throws Exception {
        Document page = Jsoup.connect(link).userAgent(Constants.BROWSER_USER_AGENT).get();
        Element channel = page.select(".yt-user-info a").first();
        YoutubeItem watched = new YoutubeItem(page.select("span.watch-title").text(), link,
                page.select(".video-time").text(), page.select(".watch-view-count").text());
        watched.channelName = channel.text();
        watched.channelLink = channel.absUrl("href");
        watched.thumbLink = "https://i.ytimg.com/vi/" + Uri.parse(link).getQueryParameter("v") + "/mqdefault.jpg";
        return watched;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning to the screen removes the background play notification.
        notificationManager.clearNotifications();
    }

    @Override
    protected void onStop() {
        // Playback goes on under a notification only when background play is on and the video is
        // playing; in every other case it is paused.
        if (preferences.getBoolean(Constants.SETTINGS_BACKGROUND_PLAY, false) && player.isPlaying()) {
            notificationManager.createNotificationPlaying(item.name);
        } else {
            player.pause();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mediaReceiver);
        notificationManager.clearNotifications();
        player.release();
        super.onDestroy();
    }

    public class LoadVideo extends Handler implements Runnable {
        @Override
        public void handleMessage(Message msg) {
            // The result can arrive after the screen was closed; nothing is touched then.
            if (isFinishing()) {
                return;
            }
            if (item != null) {
                videoName.setText(item.name);
                channelName.setText(item.channelName);
                videoViews.setText(item.views);
                YoutubeApi.loadBitmapToImageView(ActivityYoutubeItem.this, item.thumbLink, player.cover);
            }
            // The item can be known even when the stream lookup failed, so its texts are shown
            // above before the error is reported.
            if (msg.arg1 == Constants.MESSAGE_ERROR) {
                player.setStartButtonDrawable(CustomExoPlayerView.ERROR_STATE);
                Toast.makeText(ActivityYoutubeItem.this, R.string.playError, Toast.LENGTH_LONG).show();
                return;
            }
            FileManager fileManager = new FileManager(ActivityYoutubeItem.this);
            // History and channel usage are written only after a load without errors.
            fileManager.saveItemToHistory(item);
            fileManager.addToChannelUsage(item.channelLink);
            player.setUpPlayer(mp4Link, item.name, preferences.getBoolean(Constants.SETTINGS_AUTO_PLAY, true), item.link);
            // Zero means start from the beginning, so no seek is done.
            if (lastPosition != 0) {
                player.seekTo(lastPosition);
            }
        }

        @Override
        public void run() {
            Message msg = Message.obtain();
            try {
                // Each lookup runs only for what the intent didn't provide; a failure in the first
                // skips the second and flags the error.
                if (item == null) {
                    item = readWatchPage(link);
                }
                if (mp4Link == null) {
                    mp4Link = YoutubeMP4Extractor.getMp4Url(ActivityYoutubeItem.this, link);
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg.arg1 = Constants.MESSAGE_ERROR;
            }
            sendMessage(msg);
        }
    }
}
