package com.dranotra.pg.YDownload;

import android.support.v7.app.AppCompatActivity;

public class ActivityYoutubeItem extends AppCompatActivity {

    CustomExoPlayerView player;
}
