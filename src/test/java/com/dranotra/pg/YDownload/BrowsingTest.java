/*
 * Drives MainFragementActivity under Robolectric through its browsing pages: the recommended and
 * trending lists, search with paging and a saved history, the favourites heart and sponsored rows.
 * StandIn is started once for the class, and each test builds a fresh activity in open() and finds
 * its fragment with page(). Background loads only show once the paused main looper is idled, so
 * every check waits through Looping.waitFor. Expected titles come from the StandIn "video" rows
 * through titles(), not from literals. The static failure flag and delay that some tests set are
 * shared by every test in the class, so answerAgain resets them after each one.
 */
package com.dranotra.pg.YDownload;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BrowsePages;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.dranotra.pg.YDownload.Looping.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    /**
     * Kept beside the activity so tests can drive its lifecycle, as the pause and resume that
     * reloads the search history.
     */
    ActivityController<MainFragementActivity> controller;
    MainFragementActivity activity;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once, before any activity of the class is built.
        StandIn.start();
    }

    @Before
    public void open() {
        // setup() creates, starts and resumes the activity, so its pager fragments exist by the
        // time a test calls page().
        controller = Robolectric.buildActivity(MainFragementActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void answerAgain() {
        // Both fields are static and outlive the test that set them; left set, later tests would
        // see failed or delayed answers.
        BrowsePages.failing = false;
        StandIn.delay = 0;
    }

    @Test
    public void recommendedShowsTheHomePageAndASwipeReloadsIt() throws Exception {
        final FragmentRecommended home = page(FragmentRecommended.class);
        // The first adapter is kept to spot the reload by identity, because a refresh installs a
        // new adapter rather than changing this one.
        final RecyclerView.Adapter<?> first = loaded(home.recommendedList);
        assertEquals(titles("home"), names(home.recommendedList));
        assertEquals(View.GONE, home.loading.getVisibility());
        assertEquals(titles("home").get(0), ((TextView) row(home.recommendedList, 0).findViewById(R.id.fullTitle)).getText());

        // The circle is shown and the listener called by hand; only once the reload ends does
        // isRefreshing turn false again.
        swipe(home.swipeRefreshLayout);
        waitFor(() -> home.recommendedList.getAdapter() != first);
        assertEquals(titles("home"), names(home.recommendedList));
        assertFalse(home.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void trendingShowsTheServersOrder() throws Exception {
        FragmentTrending trending = page(FragmentTrending.class);
        loaded(trending.trendingList);
        // The trending list must keep the catalogue's order of rows tagged "trending", with no
        // sorting of its own.
        assertEquals(titles("trending"), names(trending.trendingList));
        assertEquals(View.GONE, trending.loading.getVisibility());
    }

    @Test
    public void searchListsPagesAndKeepsAFilterableHistory() throws Exception {
        RecyclerView home = page(FragmentRecommended.class).recommendedList;
        loaded(home);
        String saved = ((YoutubeListAdapter) home.getAdapter()).getItemsArrayList().get(0).link;
        // Saves the first home video so the search below finds it already marked as saved.
        heart(home, 0, saved);
        final FragmentSearch search = page(FragmentSearch.class);
        AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(R.id.searchText);
        field.setText("a");
        // Sends the keyboard's search action, the same path as pressing search on the soft
        // keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The results adapter stays null until the first page of results arrives.
        waitFor(() -> search.adapter != null);
        // the sponsored match heads page 1, then the first 4 of the 9 other matches
        List<String> matches = titles("");
        // Matching is case-insensitive: each catalogue title that contains "a" or "A" is kept.
        matches.removeIf(t -> !t.toLowerCase().contains("a"));
        // The sponsored title is taken out here and put back at the head below, so it is not
        // counted twice: page 1 is that title plus matches 0 to 3, five rows.
        matches.remove("Bike shop spring sale");
        List<String> expected = new ArrayList<>(matches.subList(0, 4));
        expected.add(0, "Bike shop spring sale");
        assertEquals(expected, names(search.recyclerView));
        // Checked on the item itself as well as by title, so a regular video with the same name
        // would not pass.
        assertTrue(search.adapter.getItemsArrayList().get(0).isSponsored);

        // the video saved from home is known as saved, so its first tap removes it
        waitFor(() -> search.adapter.savedItemsHash.containsKey(saved));
        // Row 0 is the sponsored one, so row 1 is the first regular match, which the assertion
        // below needs to be the video saved from home.
        row(search.recyclerView, 1).findViewById(R.id.addToFavorites).performClick();
        assertFalse(YoutubeApi.getWishListHash(activity).containsKey(saved));
        // a saved (red) heart is white again once its view is reused for other rows
        ImageView heart = row(search.recyclerView, 0).findViewById(R.id.addToFavorites);
        heart.performClick();
        // The tint is read only after the heart's animation has ended.
        PlaybackTest.endAnimation(heart);
        assertEquals(tint(android.R.color.holo_red_light), heart.getColorFilter());

        // Row 4 is the last of page 1; reaching it asks for page 2, and a count above five shows
        // that page was appended.
        search.recyclerView.scrollToPosition(4);
        waitFor(() -> search.adapter.getItemCount() > 5);
        // Page 2 adds the next four matches, 4 to 7, in the catalogue's order.
        expected.addAll(matches.subList(4, 8));
        assertEquals(expected, names(search.recyclerView));
        // Scrolling to row 7 makes the list rebind recycled row views, among them the heart tapped
        // above, which must then lose its red tint.
        row(search.recyclerView, 7);
        assertEquals(tint(android.R.color.white), heart.getColorFilter());
        // The query is written to the history file in the background, so the test waits for it.
        waitFor(() -> search.fileManager.readSearchHistory().contains("a"));

        // a new search while the last page of "a" still loads lists only its own results
        StandIn.delay = 300;
        // Row 8 is the end of the loaded rows, so this asks for page 3, which now answers only
        // after 300 ms.
        row(search.recyclerView, 8);
        field.setText("river");
        activity.findViewById(R.id.searchButton).performClick();
        waitFor(() -> search.fileManager.readSearchHistory().contains("river"));
        // Sleeps past the 300 ms delay and then idles, so the late page 3 of "a" has arrived
        // before the list is checked.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Mountain river timelapse"), names(search.recyclerView));
        // Pausing and resuming reloads the history shown under the field.
        controller.pause().resume();
        field.setText("Riv");
        // "Riv" still finds "river", so the history filter ignores case.
        assertEquals(Arrays.asList("river"), ((FragmentSearch.SearchHistoryAdapter) search.recyclerView.getAdapter()).array);
        field.setText("");
        // An empty field lists the whole history, oldest query first.
        assertEquals(Arrays.asList("a", "river"), ((FragmentSearch.SearchHistoryAdapter) search.recyclerView.getAdapter()).array);
        // Tapping a history row copies its query into the field.
        row(search.recyclerView, 1).performClick();
        assertEquals("river", field.getText().toString());
    }

    @Test
    public void theHeartAddsAndRemovesFavorites() throws Exception {
        RecyclerView list = page(FragmentRecommended.class).recommendedList;
        loaded(list);
        String link = ((YoutubeListAdapter) list.getAdapter()).getItemsArrayList().get(0).link;
        // Each call waits for the adapter to see the change, so the three taps save, remove and
        // save again.
        heart(list, 0, link);
        assertTrue(YoutubeApi.getWishListHash(activity).containsKey(link));
        heart(list, 0, link);
        assertFalse(YoutubeApi.getWishListHash(activity).containsKey(link));
        heart(list, 0, link);

        // The favourites button starts ActivityFavorites, which is built here from the intent the
        // activity started.
        activity.findViewById(R.id.favorites).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<ActivityFavorites> favorites = Robolectric.buildActivity(ActivityFavorites.class, started).setup();
        RecyclerView saved = favorites.get().favoritesList;
        assertEquals(Arrays.asList(titles("home").get(0)), names(saved));
        // The heart in the favourites list removes the video; after pause and resume the list is
        // empty and the main wish list no longer holds it either.
        heart(saved, 0, link);
        favorites.pause().resume();
        assertEquals(0, saved.getAdapter().getItemCount());
        assertFalse(YoutubeApi.getWishListHash(activity).containsKey(link));
    }

    @Test
    public void aSponsoredRowsTapIsCounted() throws Exception {
        RecyclerView list = page(FragmentRecommended.class).recommendedList;
        loaded(list);
        // The last row of the home list is expected to be the sponsored one.
        int last = list.getAdapter().getItemCount() - 1;
        // COUNTS is static and outlives each test, so the count before the tap is read and the
        // test waits for exactly one more.
        final int before = BrowsePages.COUNTS.getOrDefault("spBikeShop1", 0);
        assertTrue(((YoutubeListAdapter) list.getAdapter()).getItemsArrayList().get(last).isSponsored);
        list.scrollToPosition(last);
        row(list, last).performClick();
        waitFor(() -> BrowsePages.COUNTS.getOrDefault("spBikeShop1", 0) == before + 1);
        // Besides being counted, the tap still opens the video as any other row does.
        assertEquals(ActivityYoutubeItem.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailingRequestHidesTheSpinnersAndKeepsTheList() throws Exception {
        final FragmentRecommended home = page(FragmentRecommended.class);
        RecyclerView.Adapter<?> shown = loaded(home.recommendedList);
        final FragmentSearch search = page(FragmentSearch.class);
        RecyclerView.Adapter<?> history = search.recyclerView.getAdapter();
        // From here on every page request fails.
        BrowsePages.failing = true;

        swipe(home.swipeRefreshLayout);
        waitFor(() -> !home.swipeRefreshLayout.isRefreshing());
        // A failed refresh keeps the same adapter instance and its titles, and still stops the
        // circle.
        assertSame(shown, home.recommendedList.getAdapter());
        assertEquals(titles("home"), names(home.recommendedList));

        ((TextView) activity.findViewById(R.id.searchText)).setText("river");
        activity.findViewById(R.id.searchButton).performClick();
        // The spinner shows as soon as the button is pressed, before any answer.
        assertEquals(View.VISIBLE, search.loading.getVisibility());
        waitFor(() -> search.loading.getVisibility() == View.GONE);
        // The history adapter stays in place when the search fails, and the next-page spinner is
        // hidden too.
        assertSame(history, search.recyclerView.getAdapter());
        assertEquals(View.GONE, search.loadingNextPage.getVisibility());
    }

    @Test
    public void aSearchWithNoResultsShowsAnEmptyList() throws Exception {
        final FragmentSearch search = page(FragmentSearch.class);
        ((TextView) activity.findViewById(R.id.searchText)).setText("submarine");
        // "submarine" appears in no catalogue title, so the answer lists nothing.
        activity.findViewById(R.id.searchButton).performClick();
        waitFor(() -> search.adapter != null);
        // The adapter is set but empty, and the spinner is hidden.
        assertEquals(0, search.recyclerView.getAdapter().getItemCount());
        assertEquals(View.GONE, search.loading.getVisibility());
    }

    @Test
    public void theTenthSearchDropsTheOldestQuery() throws Exception {
        final FileManager fileManager = new FileManager(activity);
        ArrayList<String> nine = new ArrayList<>();
        for (int i = 1; i <= 9; i++) nine.add("query " + i);
        // Nine queries are written straight to the history file before the search.
        fileManager.writeObject(nine, Constants.SEARCH_HISTORY_FILE);
        ((TextView) activity.findViewById(R.id.searchText)).setText("river");
        activity.findViewById(R.id.searchButton).performClick();
        waitFor(() -> fileManager.readSearchHistory().contains("river"));
        // After the tenth search, "query 1" is gone and "river" is appended at the end, so the
        // history stays at nine entries.
        List<String> kept = new ArrayList<>(nine.subList(1, 9));
        kept.add("river");
        assertEquals(kept, fileManager.readSearchHistory());
    }

    private <T extends Fragment> T page(Class<T> type) {
        // Searches only the fragments the activity's fragment manager holds; a missing page fails
        // with the type's name.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static RecyclerView.Adapter<?> loaded(final RecyclerView list) throws Exception {
        // Waits for a non-empty adapter and returns it, so callers can compare its identity later.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list.getAdapter();
    }

    /** The bound row at a position, after scrolling to it. */
    private static View row(final RecyclerView list, final int position) throws Exception {
        // A RecyclerView binds only the rows it lays out, so the row is scrolled in and the test
        // waits for its view holder.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row's heart once its adapter knows the wish list, then waits for it to know the change. */
    private void heart(RecyclerView list, int position, final String link) throws Exception {
        final YoutubeListAdapter adapter = (YoutubeListAdapter) list.getAdapter();
        // Reads what the wish list holds now, so the taps work in either direction.
        final boolean saved = YoutubeApi.getWishListHash(activity).containsKey(link);
        // First waits until the adapter's saved set agrees with the wish list; without that wait
        // the tap could toggle from an old state.
        waitFor(() -> adapter.savedItemsHash.containsKey(link) == saved);
        row(list, position).findViewById(R.id.addToFavorites).performClick();
        waitFor(() -> adapter.savedItemsHash.containsKey(link) != saved);
    }

    private ColorFilter tint(int color) {
        // Builds an SRC_ATOP filter for the colour, the form the heart's tint is compared against
        // with assertEquals.
        return new PorterDuffColorFilter(activity.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    /** What a pull-down does: the circle shows and the layout calls its refresh listener. */
    static void swipe(SwipeRefreshLayout layout) throws Exception {
        // setRefreshing(true) only shows the circle and does not call the refresh listener, so the
        // private listener field is read through reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static List<String> names(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        // Search results use FragmentSearch's own adapter class; any other adapter, as the history
        // list, fails the cast.
        for (YoutubeItem item : adapter instanceof YoutubeListAdapter ? ((YoutubeListAdapter) adapter).getItemsArrayList()
                : ((FragmentSearch.YoutubeListAdapter) adapter).getItemsArrayList()) {
            names.add(item.name);
        }
        return names;
    }

    /** Catalogue titles, in order, of the videos on a list ("" for all). */
    private static List<String> titles(String list) {
        List<String> titles = new ArrayList<>();
        for (String[] video : StandIn.rows("video")) {
            // Column 1 is the title and column 6 a comma-separated list of list names, matched
            // exactly, so "home" does not match "homepage".
            if (list.isEmpty() || Arrays.asList(video[6].split(",")).contains(list)) titles.add(video[1]);
        }
        return titles;
    }
}
