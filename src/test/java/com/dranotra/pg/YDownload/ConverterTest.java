/*
 * Runs the conversion flow under Robolectric from a shared or viewed watch link to a played file.
 * PopupConverterActivity loads the converter's form page into its WebView; the test plays the
 * WebView's part by handing that page to the activity's "HtmlViewer" JavaScript interface. On
 * success the converter starts DownloadActivity, which writes the file to the public Downloads
 * folder, and VideoActivity then plays the downloads, also in a picture-in-picture overlay. The
 * helpers chain as openConverter, press, convert and download, each waiting through await on the
 * paused main looper. File sizes are checked against column 3 of the StandIn "video" row times a
 * per-format factor.
 */
package com.dranotra.pg.YDownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

import standin.ConverterSite;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {
    /**
     * Watch link prefix; tests append a video id and sometimes further parameters.
     */
    static final String WATCH = "https://www.youtube.com/watch?v=";
    Application app;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once, before any test of the class.
        StandIn.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before each test because downloads are written to external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Idles the main looper until the supplier gives a non-null, non-false value (bounded). */
    static <T> T await(Supplier<T> until) throws InterruptedException {
        // Up to 300 rounds of idling and a 50 ms sleep, about fifteen seconds, before the test
        // fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = until.get();
            // Only null and Boolean.FALSE mean "not yet"; any other value, such as an intent or
            // loaded page data, ends the wait and is returned.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        fail("timed out");
        return null;
    }

    /** Opens the converter and picks the format. */
    PopupConverterActivity openConverter(Intent opener, int format) {
        // setClass points any opener, share, view or plain, at the converter while its action and
        // extras stay as given.
        opener.setClass(app, PopupConverterActivity.class);
        PopupConverterActivity converter = Robolectric.buildActivity(PopupConverterActivity.class, opener).setup().get();
        // Format index 0 gives an mp3, as the sharing test checks; index 3 gives an mp4.
        converter.spinner.setSelection(format);
        return converter;
    }

    /** Presses convert; the WebView's part: the form page it loads goes to the registered "HtmlViewer" interface. */
    static void press(PopupConverterActivity converter, String token) throws InterruptedException {
        converter.start.performClick();
        // Last loaded data is null until the activity loads the form page, so the press is
        // followed by polling for it.
        String page = await(() -> shadowOf(converter.runScript).getLastLoadDataWithBaseURL()).data;
        // A non-null token replaces every value attribute of exactly 32 lowercase hex characters;
        // null passes the page on unchanged.
        if (token != null) page = page.replaceAll("value=\"[0-9a-f]{32}\"", "value=\"" + token + "\"");
        // Calls what the page's script would call inside a real WebView.
        htmlViewer(converter).showHTML(page);
    }

    static PopupConverterActivity.MyJavaScriptInterface htmlViewer(PopupConverterActivity converter) {
        // Looks up the object the activity registered under "HtmlViewer" and casts it to the
        // activity's interface type.
        return (PopupConverterActivity.MyJavaScriptInterface) shadowOf(converter.runScript).getJavascriptInterface("HtmlViewer");
    }

    /** Waits for the button to come back; then nothing may have been converted. */
    void assertNothingConverted(PopupConverterActivity converter) throws InterruptedException {
        // The convert button showing again marks the end of an attempt; after that no bar, no data
        // and no started activity may remain.
        await(() -> converter.start.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, converter.bar.getVisibility());
        assertNull(converter.data);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    Intent convert(Intent opener, int format) throws InterruptedException {
        press(openConverter(opener, format), null);
        // getNextStartedActivity takes the intent off the queue, so each conversion must be waited
        // for separately.
        Intent download = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        return download;
    }

    DownloadActivity download(Intent intent) throws InterruptedException {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        // Waits until the status no longer reads the downloading text, whether the download
        // finished or failed.
        await(() -> !activity.status.getText().toString().equals(app.getString(R.string.downloading)));
        return activity;
    }

    static File downloads(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    static int seconds(String id) {
        // Column 3 of the video's row, parsed as an int.
        return Integer.parseInt(StandIn.row("video", id)[3]);
    }

    @Test
    public void sharedLinkConvertsToMp3InDownloads() throws Exception {
        // a shared link may carry more parameters after the video's
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, WATCH + "rvMountain1&feature=share");
        // Format 0 converts to mp3.
        Intent intent = convert(share, 0);
        String[] data = intent.getStringArrayExtra("data");
        // The completion link carries only the video id; the parameter after it in the shared link
        // is dropped.
        assertTrue(data[1].startsWith("http://convert2mp3.net/en/index.php?p=complete&id=youtube_rvMountain1&key="));
        assertEquals("Mountain river timelapse", data[2]);
        assertEquals("mp3", intent.getStringExtra("quality"));
        // The full shared link, parameters included, is passed on as the source.
        assertEquals(WATCH + "rvMountain1&feature=share", intent.getStringExtra("videoSource"));

        DownloadActivity activity = download(intent);
        File file = downloads("Mountain river timelapse.mp3");
        // An mp3 is 50 bytes per second of video: a 120-second video gives a 6000-byte file.
        assertEquals(seconds("rvMountain1") * 50, file.length());
        assertEquals(100, activity.progress.getProgress());
        assertEquals(app.getString(R.string.downloadDone, file.getAbsolutePath()), activity.status.getText().toString());
        // An mp3 shows no play button.
        assertEquals(View.GONE, activity.play.getVisibility());
    }

    @Test
    public void viewedLinkConvertsToVideoThatCanBePlayed() throws Exception {
        PopupConverterActivity converter = openConverter(new Intent(Intent.ACTION_VIEW, Uri.parse(WATCH + "klBreadBake")), 0);
        // Waits and idles so any automatic start would have shown by now.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // nothing is converted before the button is pressed, with what the sheet then shows
        assertNull(shadowOf(converter.runScript).getLastLoadDataWithBaseURL());
        // The link typed into the field replaces the one the activity was opened with.
        converter.url.setText(WATCH + "tsPitStop01");
        converter.spinner.setSelection(3);
        converter.qualitySpinner.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Quality index 3 selects "720".
        assertEquals("720", converter.QUALITY);
        press(converter, null);
        Intent intent = await(() -> shadowOf(app).getNextStartedActivity());
        // The conversion uses the id from the field, not from the opening intent.
        assertTrue(intent.getStringArrayExtra("data")[1].contains("id=youtube_tsPitStop01&"));
        assertEquals("mp4", intent.getStringExtra("quality"));

        DownloadActivity activity = download(intent);
        File file = downloads("Pit stop in two seconds.mp4");
        // An mp4 is 200 bytes per second of video.
        assertEquals(seconds("tsPitStop01") * 200, file.length());
        activity.play.performClick();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), player.getStringExtra("path"));
        // Playing from the download screen passes the file both as the path and as a one-entry
        // list.
        assertArrayEquals(new String[]{file.getAbsolutePath()}, player.getStringArrayExtra("videoList"));
    }

    @Test
    public void invalidLinkOrNoNetworkConvertsNothing() throws Exception {
        // Text without a link is refused with a toast, and no form page is loaded.
        PopupConverterActivity converter = openConverter(new Intent().putExtra(Intent.EXTRA_TEXT, "my holiday"), 0);
        converter.start.performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.validLink)));
        assertNull(shadowOf(converter.runScript).getLastLoadDataWithBaseURL());
        assertNothingConverted(converter);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a valid link is refused with the no-internet toast instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        converter.url.setText(WATCH + "klBreadBake");
        converter.start.performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.noInternet)));
    }

    /** Converts and downloads two videos (from a row's download button) and opens the player. */
    ActivityController<VideoActivity> openDownloadedVideos() throws Exception {
        // Both are converted with format 3, so each download is an mp4 with a play button.
        String[] ids = {"swMoonWalk2", "tsLapRecord"};
        DownloadActivity last = null;
        for (String id : ids) {
            last = download(convert(new Intent().putExtra(Intent.EXTRA_TEXT, WATCH + id), 3));
            Uri uri = Uri.parse(last.file.getAbsolutePath());
            // Each file is registered with the metadata retriever and the media player shadows,
            // its duration in milliseconds as seconds times 1000, so the player can read it and
            // prepare.
            DataSource source = DataSource.toDataSource(app, uri);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    "" + seconds(id) * 1000);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(seconds(id) * 1000, 0));
        }
        // Play on the last download opens the player; the test then expects both downloads in its
        // list.
        last.play.performClick();
        return Robolectric.buildActivity(VideoActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    static void advance(long ms) {
        // Moves the looper clock forward, so delayed posts such as progress updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void downloadedVideoPlaysNextPausesAndResumes() throws Exception {
        ActivityController<VideoActivity> controller = openDownloadedVideos();
        VideoActivity player = controller.get();
        String first = player.videoPath;
        assertEquals(2, player.videoList.length);
        // 600 ms lets the player prepare and start.
        advance(600);
        assertTrue(player.mPlayer.isPlaying());
        // The seek bar's range is the video's duration in milliseconds.
        assertEquals(player.mPlayer.getDuration(), player.seekBar.getMax());
        player.next.performClick();
        assertFalse(first.equals(player.videoPath));
        assertTrue(Arrays.asList(player.videoList).contains(player.videoPath));
        assertTrue(player.mPlayer.isPlaying());
        // Twenty seconds of playback, so the position saved on pause is at least 20000 ms.
        advance(20000);

        // leaving the player pauses it, saves the position and posts the paused notification
        controller.pause();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is expected to be the paused one.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.paused), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The position is stored in the player's settings under the video's path.
        int saved = player.settings.getInt(player.videoPath, 0);
        assertTrue(saved >= 20000);

        // reopened from a file manager (VIEW video/*): a single file, resumed from the saved position
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(player.videoPath)), "video/mp4");
        VideoActivity reopened = Robolectric.buildActivity(VideoActivity.class, view).setup().get();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.resumingPlay)));
        // A single file has no next video, so that button is hidden.
        assertEquals(View.GONE, reopened.next.getVisibility());
        advance(600);
        assertTrue(reopened.mPlayer.isPlaying());
        // Playback resumes no earlier than the saved position.
        assertTrue(reopened.mPlayer.getCurrentPosition() >= saved);

        // a video another app hands over through its content provider
        Uri content = Uri.parse("content://media/external/video/media/7");
        // Registered like the downloads, with a 60-second duration, so the player can prepare the
        // content Uri.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, content), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, content), new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoActivity shared = Robolectric.buildActivity(VideoActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(content, "video/mp4")).setup().get();
        advance(600);
        assertTrue(shared.mPlayer.isPlaying());

        // back in the first player, previous before play moves back
        controller.resume();
        // Pressing previous in the first player goes back to the video it first played, and plays
        // it.
        player.previous.performClick();
        assertEquals(first, player.videoPath);
        assertTrue(player.mPlayer.isPlaying());
    }

    @Test
    public void pipWindowOpensResizesAndReturns() throws Exception {
        ActivityController<VideoActivity> controller = openDownloadedVideos();
        VideoActivity player = controller.get();
        advance(600);
        // Lets the overlay permission check pass, so the overlay window can open.
        ShadowSettings.setCanDrawOverlays(true);
        player.pipButton.performClick();
        assertTrue(player.PIP);
        // The overlay opens 400 pixels wide.
        assertEquals(400, ((WindowManager.LayoutParams) player.pipView.getLayoutParams()).width);
        controller.pause();
        advance(600);
        // While the overlay is up, leaving the activity keeps playback going.
        assertTrue(player.mPlayer.isPlaying());
        // brought back while the overlay plays, and left again: the overlay keeps its player
        controller.resume().pause();
        assertTrue(player.mPlayer.isPlaying());

        player.pipVideoSize.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Choosing the 600 entry of the size menu resizes the overlay to 600 high and keeps it
        // attached.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.size600));
        advance(600);
        assertTrue(player.pipView.isAttachedToWindow());
        assertEquals(600, ((WindowManager.LayoutParams) player.pipView.getLayoutParams()).height);

        // Kept before leaving the overlay, since pipView is assigned again when it reopens.
        View overlay = player.pipView;
        player.fullScreen.performClick();
        advance(600);
        assertFalse(player.PIP);
        // Going full screen removes the overlay window and ends PIP mode without stopping
        // playback.
        assertFalse(overlay.isAttachedToWindow());
        assertTrue(player.mPlayer.isPlaying());
        player.findViewById(R.id.playNextVideo).performClick();
        advance(600);
        // After the next video starts, the total-duration label shows its formatted duration.
        assertEquals(player.getFormattedDuration(player.mPlayer.getDuration()),
                ((TextView) player.findViewById(R.id.totalDuration)).getText().toString());

        // the overlay's X closes the player and its window
        player.pipButton.performClick();
        advance(600);
        // The reopened overlay is a new view, so it is read again.
        overlay = player.pipView;
        assertTrue(overlay.isAttachedToWindow());
        player.closeVideo.performClick();
        advance(600);
        assertFalse(overlay.isAttachedToWindow());
        // Closing from the overlay detaches its window and finishes the activity.
        assertTrue(player.isFinishing());
    }

    @Test
    public void converterRefusesAWrongToken() throws Exception {
        PopupConverterActivity converter = openConverter(new Intent().putExtra(Intent.EXTRA_TEXT, WATCH + "klBreadBake"), 0);
        // The form's token is replaced, so the converter refuses the request.
        press(converter, "forged");
        assertNothingConverted(converter);
        assertTrue(ShadowToast.showedToast("Conversion failed, please try again"));
        // a form page that does not load ends the same way
        ConverterSite.failing = true;
        converter.start.performClick();
        try {
            assertNothingConverted(converter);
        } finally {
            ConverterSite.failing = false;
        }
    }

    @Test
    public void downloadOfAnUnknownConversionFails() throws Exception {
        Intent intent = new Intent(app, DownloadActivity.class)
                .putExtra("data", new String[]{"", "http://convert2mp3.net/en/index.php?p=complete&id=youtube_klBreadBake&key=none", "Simple bread at home"})
                .putExtra("quality", "mp3").putExtra("videoSource", WATCH + "klBreadBake");
        DownloadActivity activity = download(intent);
        assertEquals(app.getString(R.string.downloadFailed), activity.status.getText().toString());
        // A failed download leaves no file behind in Downloads.
        assertFalse(downloads("Simple bread at home.mp3").exists());
    }
}
