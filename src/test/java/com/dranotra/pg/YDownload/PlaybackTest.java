/*
 * Robolectric tests of video playback across the app's screens: rows opened from the channel
 * screen and the main pager, the one player the collections feed moves between rows while
 * scrolling, background play under a notification, the auto play setting, the popup service
 * window, a page with no mp4 stream, and the history limit. StandIn is started once per class.
 * Before each test, every "video" row from StandIn is registered with ShadowMediaPlayer, so
 * players given that row's mp4 address can prepare with a known duration. Helpers wait for lists
 * to fill, find pager fragments, read the window manager's views, finish animations and send slow
 * drags.
 */
package com.dranotra.pg.YDownload;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.dranotra.pg.YDownload.Looping.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final String WATCH = "https://www.youtube.com/watch?v=";
    static final String CHANNEL = "https://www.youtube.com/channel/";
    Application app;

    /**
     * Started once for the whole class, so StandIn.delay changes made by one test stay in effect
     * until that test resets them.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        StandIn.start();
    }

    @Before
    public void registerMedia() {
        app = RuntimeEnvironment.getApplication();
        // Column 0 is the video id and column 3 a length in seconds; MediaInfo takes milliseconds,
        // so a row with 90 there is registered as 90000 ms. The second argument, 0, is the
        // preparation delay.
        for (String[] video : StandIn.rows("video")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp4(video[0])),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(video[3]) * 1000, 0));
        }
    }

    /**
     * Tests compare player.mp4Uri against this string, and registerMedia keys the media on it, so
     * it must match the address the app builds for an id.
     */
    static String mp4(String id) {
        return "https://www.youtube.com/videoplayback?id=" + id + "&type=mp4";
    }

    /** The frames Robolectric does not draw: runs the view's animation to its end. */
    static void endAnimation(View view) {
        Animation animation = view.getAnimation();
        // The first call at the current time starts the animation's clock; the second falls one ms
        // past its duration, so the animation ends and its listener's end callback runs. Idling
        // then executes anything that callback posted.
        animation.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        animation.getTransformation(SystemClock.uptimeMillis() + animation.getDuration() + 1, new Transformation());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the adapter holds exactly rows items and at least one child has been laid out,
     * so getChildAt(0) returns a row.
     */
    static RecyclerView list(View root, int id, int rows) throws InterruptedException {
        RecyclerView list = root.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return list;
    }

    /**
     * The shadow keeps every view added to this window manager; the popup's window is read from
     * this list and must be gone after the popup closes.
     */
    static java.util.List<View> windows(WindowManager wm) {
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the player is both prepared and playing, so callers depend on auto play being
     * on.
     */
    ActivityYoutubeItem playing(Intent intent) throws InterruptedException {
        ActivityYoutubeItem screen = Robolectric.buildActivity(ActivityYoutubeItem.class, intent).setup().get();
        waitFor(() -> screen.player.isPrepared && screen.player.isPlaying());
        return screen;
    }

    /**
     * Idling first lets pending fragment transactions finish. The first fragment of the type is
     * returned; if none is found, an AssertionError naming the class is thrown.
     */
    static <T> T page(MainFragementActivity main, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(page)) return type.cast(page);
        }
        throw new AssertionError(type);
    }

    /**
     * Records the channel as used, so the main screen's channel feeds have a channel to show.
     */
    void useChannel(String id) {
        new FileManager(app).addToChannelUsage(CHANNEL + id);
    }

    @Test
    public void openingARowPlaysItAndRecordsHistoryAndChannel() throws Exception {
        ActivityChannel channel = Robolectric.buildActivity(ActivityChannel.class, new Intent(app, ActivityChannel.class)
                .putExtra("item", new ChannelObject("Riverlands", "", CHANNEL + "UCriverlands"))).setup().get();
        list(channel.getWindow().getDecorView(), R.id.recyclerView, 3).getChildAt(0).performClick();
        Intent open = shadowOf(channel).getNextStartedActivity();
        ActivityYoutubeItem screen = playing(open);
        assertEquals(mp4("rvMountain1"), screen.player.mp4Uri.toString());
        assertEquals("Mountain river timelapse", text(screen.getWindow().getDecorView(), R.id.videoName));
        assertEquals("Riverlands", text(screen.getWindow().getDecorView(), R.id.channelName));
        assertEquals("1,204,553 views", text(screen.getWindow().getDecorView(), R.id.videoViews));
        assertEquals(View.VISIBLE, screen.player.rotationLockButton.getVisibility());

        // Saving history happens asynchronously, so the test waits before building
        // ActivityHistory.
        waitFor(() -> new FileManager(app).readSaveItemHistory().size() == 1);
        ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class).setup().get();
        assertEquals("Mountain river timelapse", text(list(history.historyList, R.id.recyclerView, 1).getChildAt(0), R.id.fullTitle));

        MainFragementActivity main = Robolectric.buildActivity(MainFragementActivity.class).setup().get();
        RecyclerView channels = list(main.findViewById(R.id.pager), R.id.recyclerViewCollections, 1);
        assertEquals("Riverlands", text(channels.getChildAt(0), R.id.channelName));
        // Each channel row holds its own nested RecyclerView of videos.
        assertEquals(3, ((RecyclerView) channels.getChildAt(0).findViewById(R.id.recyclerViewVideos)).getAdapter().getItemCount());
        FragmentCollections collections = page(main, FragmentCollections.class);
        waitFor(() -> collections.adapter != null && collections.adapter.getItemCount() > 0);
        for (CollectionItem item : collections.adapter.itemsArrayList) {
            assertEquals("Riverlands", item.channelName);
        }
    }

    @Test
    public void channelRowOpensTheChannelScreenWithItsVideos() throws Exception {
        useChannel("UCskyworks");
        MainFragementActivity main = Robolectric.buildActivity(MainFragementActivity.class).setup().get();
        RecyclerView channels = list(main.findViewById(R.id.pager), R.id.recyclerViewCollections, 1);
        channels.getChildAt(0).findViewById(R.id.openYoutubeItem).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityChannel.class.getName(), open.getComponent().getClassName());

        ActivityChannel channel = Robolectric.buildActivity(ActivityChannel.class, open).setup().get();
        assertEquals("Skyworks", text(channel.getWindow().getDecorView(), R.id.channelName));
        assertEquals(app.getString(R.string.channelLogoTransitionName), channel.findViewById(R.id.channelLogo).getTransitionName());
        RecyclerView videos = list(channel.getWindow().getDecorView(), R.id.recyclerView, 3);
        assertEquals("Night sky over the desert", text(videos.getChildAt(0), R.id.fullTitle));
        assertEquals("Moon rise time lapse", ((YoutubeListAdapter) videos.getAdapter()).getItemsArrayList().get(2).name);
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void collectionsFeedMovesThePlayerIntoTheSettledRowAndPlaysIt() throws Exception {
        useChannel("UCskyworks");
        MainFragementActivity main = Robolectric.buildActivity(MainFragementActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        FragmentCollections feed = page(main, FragmentCollections.class);
        waitFor(() -> feed.adapter != null && feed.adapter.getItemCount() == 3 && feed.recyclerView.getChildCount() > 0);
        RecyclerView rows = feed.recyclerView;
        // The gesture starts 50 px below row 1's top plus the touch slop. The first short move
        // happens while the player should already sit in row 0.
        int drag = rows.getChildAt(1).getTop() + ViewConfiguration.get(main).getScaledTouchSlop();
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, drag + 50, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, drag + 30, 0));
        waitFor(() -> playerIn(feed, 0));
        // The long move to y=50 and the release 1000 ms later are slow, so the list settles with
        // row 1 as the first fully visible item and the player moves into it.
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, 100, 50, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 100, 50, 0));
        waitFor(() -> playerIn(feed, 1));
        assertEquals(1, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // a row left while its video is still looked up does not put that video in the next row
        StandIn.delay = 300;
        // Scrolls toward row 2 and straight back, so row 2's video is still being looked up,
        // because of the delay, when row 1 settles again.
        drag(rows, 550, 50);
        drag(rows, 20, 450);
        // The player instance is kept so the test can show that row 2's late result does not
        // replace it.
        Object returned = feed.player.exoPlayer;
        // Waits for row 2's lookup to finish, and the sleep gives any late handling time to run
        // before checking that the player stayed in row 1.
        waitFor(() -> feed.adapter.itemsArrayList.get(2).mp4Link != null);
        Thread.sleep(100);
        waitFor(() -> playerIn(feed, 1));
        assertTrue(returned == feed.player.exoPlayer);
        StandIn.delay = 0;
        feed.player.startButton.performClick();
        // Idling for 2 s advances the clock, so the position passes 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(feed.player.isPlaying());
        assertTrue(feed.player.getCurrentPosition() > 1000);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        assertFalse(feed.player.isPlaying());
        int position = feed.player.getCurrentPosition();
        // Opening row 1 passes the paused position as the "last_position" extra.
        feed.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.openYoutubeItem).performClick();
        assertEquals(position, shadowOf(main).getNextStartedActivity().getIntExtra("last_position", 0));
    }

    /** A slow drag by (to - from) less the touch slop, let go without a fling. */
    static void drag(RecyclerView rows, int from, int to) {
        long at = SystemClock.uptimeMillis();
        // 1000 ms from down to move and another 1000 ms to up keep the release velocity low, so
        // the list settles where the finger left it.
        rows.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, from, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(at, at + 1000, MotionEvent.ACTION_MOVE, 100, to, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(at, at + 2000, MotionEvent.ACTION_UP, 100, to, 0));
    }

    /** The shared player sits in the row's container with the row's video prepared. */
    static boolean playerIn(FragmentCollections feed, int row) {
        // The id is the text after the first '=' of videoLink; a link ending "v=abc" gives "abc".
        String id = feed.adapter.itemsArrayList.get(row).videoLink.split("=")[1];
        RecyclerView.ViewHolder holder = feed.recyclerView.findViewHolderForAdapterPosition(row);
        // Parent identity shows which row holds the player, and a duration above 0 shows that the
        // media registered in registerMedia has prepared.
        return feed.player.getParent() == holder.itemView.findViewById(R.id.playerContainer)
                && feed.player.mp4Uri != null && feed.player.mp4Uri.toString().equals(mp4(id))
                && feed.player.exoPlayer.getDuration() > 0;
    }

    @Test
    public void backgroundPlayKeepsPlayingUnderANotificationThatPausesAndResumes() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constants.SETTINGS_BACKGROUND_PLAY, true).commit();
        ActivityController<ActivityYoutubeItem> controller = Robolectric.buildActivity(ActivityYoutubeItem.class,
                new Intent(app, ActivityYoutubeItem.class).putExtra(Intent.EXTRA_TEXT, WATCH + "swAuroraLap"));
        controller.setup();
        ActivityYoutubeItem screen = controller.get();
        waitFor(() -> screen.player.isPrepared && screen.player.isPlaying());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        controller.pause().stop();
        assertTrue(screen.player.isPlaying());
        Notification shown = shadowOf(notifications).getNotification(Constants.BACKGROUND_PLAYER_NOTIFICATION_ID);
        assertEquals("Aurora timelapse in the north", shown.extras.getString(Notification.EXTRA_TITLE));
        // The RemoteViews are inflated into a throwaway FrameLayout so the button can be clicked;
        // idling afterwards runs the resulting work.
        View button = shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.play_pause);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.player.isPlaying());
        // While paused the notification must not be ongoing, so it can be dismissed.
        assertEquals(0, shadowOf(notifications).getNotification(Constants.BACKGROUND_PLAYER_NOTIFICATION_ID).flags & Notification.FLAG_ONGOING_EVENT);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.player.isPlaying());

        controller.restart().resume();
        assertEquals(0, shadowOf(notifications).size());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constants.SETTINGS_BACKGROUND_PLAY, false).commit();
        controller.pause().stop();
        assertFalse(screen.player.isPlaying());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void withAutoPlayOffTheVideoWaitsForPlayAndGoesFullScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constants.SETTINGS_AUTO_PLAY, false).commit();
        ActivityYoutubeItem screen = Robolectric.buildActivity(ActivityYoutubeItem.class,
                new Intent(app, ActivityYoutubeItem.class).putExtra(Intent.EXTRA_TEXT, WATCH + "klPastaFast")).setup().get();
        waitFor(() -> screen.player.isPrepared);
        assertFalse(screen.player.isPlaying());
        screen.player.startButton.performClick();
        assertTrue(screen.player.isPlaying());
        screen.player.fullScreenButton.performClick();
        assertEquals(screen.findViewById(android.R.id.content), screen.player.getParent());
        screen.player.fullScreenButton.performClick();
        assertEquals(screen.findViewById(R.id.playerContainer), screen.player.getParent());
        assertEquals("videoThumb", screen.findViewById(R.id.playerContainer).getTransitionName());
    }

    @Test
    public void popupPlaysMovesAndOpensInAppAtTheSamePosition() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        PopupYoutubePlayerService popup = Robolectric.buildService(PopupYoutubePlayerService.class,
                new Intent().putExtra("popuplink", WATCH + "tsLapRecord")).create().startCommand(0, 1).get();
        waitFor(() -> popup.exoPlayerView != null && popup.exoPlayerView.isPrepared);
        // Advancing the clock by 3 s lets playback reach at least 3000 ms, which is checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(popup.exoPlayerView.isPlaying());
        WindowManager wm = (WindowManager) popup.getSystemService(Context.WINDOW_SERVICE);
        View window = windows(wm).get(0);

        View surface = popup.exoPlayerView.exoPlayerView;
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 70, 50, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 70, 50, 0));
        // The window's params end at 60 and 40, the move's offsets from the down point (70−10,
        // 50−10), so they start at 0,0.
        assertEquals(60, popup.params.x);
        assertEquals(40, popup.params.y);

        int position = popup.exoPlayerView.getCurrentPosition();
        assertTrue(position >= 3000);
        window.findViewById(R.id.openInApp).performClick();
        // The activity start and the service stop wait for the closing animation to end, which
        // endAnimation forces.
        endAnimation(window.findViewById(R.id.viewToAnimate));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(position, open.getIntExtra("last_position", 0));
        assertTrue(shadowOf(popup).isStoppedBySelf());
        assertTrue(windows(wm).isEmpty());
        ActivityYoutubeItem screen = playing(open);
        // The full screen continues from at least the popup's position instead of starting over.
        assertTrue(screen.player.getCurrentPosition() >= position);
        assertEquals("Lap record on the old track", text(screen.getWindow().getDecorView(), R.id.videoName));
    }

    @Test
    public void popupCloseStopsTheServiceAndAMissingPermissionIsAskedFor() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        PopupYoutubePlayerService popup = Robolectric.buildService(PopupYoutubePlayerService.class,
                new Intent().putExtra("mp4link", mp4("tsPitStop01"))).create().startCommand(0, 1).get();
        waitFor(() -> popup.exoPlayerView != null && popup.exoPlayerView.isPrepared);
        WindowManager wm = (WindowManager) popup.getSystemService(Context.WINDOW_SERVICE);
        View window = windows(wm).get(0);
        window.findViewById(R.id.closePopup).performClick();
        endAnimation(window.findViewById(R.id.viewToAnimate));
        assertTrue(shadowOf(popup).isStoppedBySelf());
        assertTrue(windows(wm).isEmpty());
        // restarted by the system after its process was killed: no intent and nothing to show
        Robolectric.buildService(PopupYoutubePlayerService.class).create().get().onStartCommand(null, 0, 3);
        assertTrue(windows(wm).isEmpty());

        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildService(PopupYoutubePlayerService.class, new Intent().putExtra("popuplink", WATCH + "tsPitStop01"))
                .create().startCommand(0, 2);
        // The permission request is made through an activity start with the overlay settings
        // action.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(windows(wm).isEmpty());
    }

    @Test
    public void aWatchPageWithoutAnMp4StreamIsReportedAndNothingPlays() throws Exception {
        try {
            YoutubeMP4Extractor.getMp4Url(app, WATCH + "klWebmOnly");
            fail();
        } catch (Exception expected) {
            assertEquals("no mp4 stream", expected.getMessage());
        }
        ActivityYoutubeItem screen = Robolectric.buildActivity(ActivityYoutubeItem.class,
                new Intent(app, ActivityYoutubeItem.class).putExtra(Intent.EXTRA_TEXT, WATCH + "klWebmOnly")).setup().get();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.playError), ShadowToast.getTextOfLatestToast());
        assertEquals("Kitchen tour in webm only", text(screen.getWindow().getDecorView(), R.id.videoName));
        assertFalse(screen.player.isPlaying());
        assertNull(screen.player.mp4Uri);
    }

    @Test
    public void withNoChannelUsedBothFeedsShowTheirEmptyMessage() throws Exception {
        MainFragementActivity main = Robolectric.buildActivity(MainFragementActivity.class).setup().get();
        View channelsEmpty = page(main, FragmentCollectionsStatic.class).emptyListMessage;
        waitFor(() -> channelsEmpty.getVisibility() == View.VISIBLE);
        View collectionsEmpty = page(main, FragmentCollections.class).background;
        waitFor(() -> collectionsEmpty.getVisibility() == View.VISIBLE);

        useChannel("UCskyworks");
        BrowsingTest.swipe(page(main, FragmentCollectionsStatic.class).swipeRefreshLayout);
        list(main.findViewById(R.id.pager), R.id.recyclerViewCollections, 1);
        assertEquals(View.GONE, channelsEmpty.getVisibility());
    }

    @Test
    public void theTwentyFirstHistoryEntryPushesOutTheOldest() throws Exception {
        FileManager files = new FileManager(app);
        for (int i = 1; i <= 21; i++) {
            files.saveItemToHistory(new YoutubeItem("Video " + i, WATCH + "v" + i, "1:00", i + " views"));
            // The expected count stops at 20; for i=21, saved is 20 and the newest link must be
            // v21.
            int saved = Math.min(i, 20);
            String newest = WATCH + "v" + i;
            // Each save is awaited before the next one, so the order checked is the order in which
            // the saves were called.
            waitFor(() -> {
                ArrayList<YoutubeItem> read = files.readSaveItemHistory();
                return read.size() == saved && read.get(0).link.equals(newest);
            });
        }
        ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class).setup().get();
        RecyclerView rows = list(history.historyList, R.id.recyclerView, 20);
        ArrayList<YoutubeItem> shown = ((YoutubeListAdapter) rows.getAdapter()).getItemsArrayList();
        assertEquals("Video 21", shown.get(0).name);
        assertEquals("Video 2", shown.get(19).name);
    }
}
