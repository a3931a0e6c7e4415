/*
 * Lists the viewing history, read once from FileManager when the screen is created; it is not read
 * again on resume, so videos watched meanwhile appear only when the screen is opened anew.
 */
package com.dranotra.pg.YDownload;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * The videos opened on the video screen, newest first, as saveItemToHistory keeps them.
 */
public class ActivityHistory extends AppCompatActivity {

    RecyclerView historyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        historyList = (RecyclerView) findViewById(R.id.recyclerView);
        historyList.setLayoutManager(new LinearLayoutManager(this));
        historyList.setAdapter(new YoutubeListAdapter(this, new FileManager(this).readSaveItemHistory()));
    }
}
