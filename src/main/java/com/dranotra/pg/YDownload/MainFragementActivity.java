package com.dranotra.pg.YDownload;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * The launcher screen: the search bar on top and the app's pages in tabs below it. All pages are
 * kept alive, because the search page wires the activity's search field and button.
 */
public class MainFragementActivity extends AppCompatActivity {
    /**
     * Positions must match the order of page_titles, since the titles are shown for the pages
     * getItem creates.
     */
    static final int COLLECTIONS_PAGE = 2;
    static final int SEARCH_PAGE = 4;
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final String[] titles = getResources().getStringArray(R.array.page_titles);
        pager = (ViewPager) findViewById(R.id.pager);
        // With titles.length - 1 off-screen pages no page is ever destroyed.
        pager.setOffscreenPageLimit(titles.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new FragmentRecommended();
                    case 1: return new FragmentTrending();
                    case COLLECTIONS_PAGE: return new FragmentCollections();
                    case 3: return new FragmentCollectionsStatic();
                    case SEARCH_PAGE: return new FragmentSearch();
                    // Every position past SEARCH_PAGE gets the menu page, so the length of
                    // page_titles sets how many there are.
                    default: return new FragmentMenu();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // All pages stay alive, so the feed's player is paused when another page is selected.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Null is allowed for when the collections page has not been created yet.
                FragmentCollections collections = FragmentCollections.getInstance();
                if (position != COLLECTIONS_PAGE && collections != null && collections.getPlayer().isPlaying()) {
                    collections.getPlayer().pause();
                }
            }
        });
        // Typing a query shows the search page, where its results and history are listed.
        ((TextView) findViewById(R.id.searchText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, deletions too, so clearing the field also switches to the
                // search page.
                pager.setCurrentItem(SEARCH_PAGE);
            }
        });
    }
}
