/*
 * Checks the main screen's pager and search field: each tab shows its own fragment with that
 * fragment's own view, and typing into the field moves to the search page.
 */
package com.dranotra.pg.YDownload;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void everyPageIsReachableFromItsTabAndShowsItsOwnView() {
        MainFragementActivity activity = Robolectric.buildActivity(MainFragementActivity.class).setup().get();
        AutoCompleteTextView searchText = (AutoCompleteTextView) activity.findViewById(R.id.searchText);
        // The field's keyboard action must be search.
        assertEquals(EditorInfo.IME_ACTION_SEARCH, searchText.getImeOptions());
        assertTrue(activity.findViewById(R.id.searchButton).isShown());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Parallel arrays: index i gives the fragment class and a view id that only that page
        // holds.
        Class<?>[] pages = {FragmentRecommended.class, FragmentTrending.class, FragmentCollections.class,
                FragmentCollectionsStatic.class, FragmentSearch.class, FragmentMenu.class};
        int[] ownViews = {R.id.swipeRefreshLayout, R.id.recyclerView, R.id.backgroundCollections,
                R.id.recyclerViewCollections, R.id.backgroundSearch, R.id.mainMenuLayout};
        assertEquals(pages.length, tabs.getTabCount());
        // Walks from the last tab down, so every selection, tab 0 included, moves away from the
        // page shown before.
        for (int i = pages.length - 1; i >= 0; i--) {
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            Fragment shown = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            assertNotNull("page " + i, shown);
            assertEquals(pages[i], shown.getClass());
            assertTrue(shown.getView().findViewById(ownViews[i]) != null && shown.getView().getParent() == pager);
        }
    }

    @Test
    public void typingInTheSearchFieldShowsTheSearchPage() {
        MainFragementActivity activity = Robolectric.buildActivity(MainFragementActivity.class).setup().get();
        ((AutoCompleteTextView) activity.findViewById(R.id.searchText)).setText("river");
        assertEquals(MainFragementActivity.SEARCH_PAGE, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }
}
