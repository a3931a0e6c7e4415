package com.dranotra.pg.YDownload;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * The wish list, newest first, in the rows of YoutubeListAdapter. A row's heart removes it; the
 * list is read again each time the screen resumes, so removed items are gone on return.
 */
public class ActivityFavorites extends AppCompatActivity {
    RecyclerView favoritesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        favoritesList = (RecyclerView) findViewById(R.id.favoritesList);
        favoritesList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt in onResume, not onCreate, so wish list changes made elsewhere or through a
        // row's heart show on return.
        favoritesList.setAdapter(new YoutubeListAdapter(this, YoutubeApi.getWishList(new FileManager(this))));
    }
}
