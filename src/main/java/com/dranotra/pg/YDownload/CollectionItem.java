/*
 * Holds one collection's channel and video details plus a list of YoutubeItem entries, which
 * starts empty.
 */
package com.dranotra.pg.YDownload;

import android.graphics.Bitmap;

import java.util.ArrayList;

class CollectionItem {

    String channelName, videoName, imageLink;
    Bitmap channelBitmap, thumb;
    ArrayList<YoutubeItem> videos;
    String videoLink;
    String mp4Link = null;

    public CollectionItem(){

        videos = new ArrayList<>();
    }
}
