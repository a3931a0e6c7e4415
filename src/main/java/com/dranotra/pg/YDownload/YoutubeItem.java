/*
 * Holds one video's listing data in plain fields, set by the four-argument constructor and direct
 * writes; being Serializable lets a shallow clone travel as an Intent extra.
 */
package com.dranotra.pg.YDownload;

import android.graphics.Bitmap;

import java.io.Serializable;

public class YoutubeItem implements Serializable, Cloneable {
    static final long serialVersionUID = 1L;

    String name;
    String link;
    String duration;
    String views;
    String likes="";
    String disLikes="";
    String description="";
    String channelLink;
    String channelName;
    String channelLogoLink="";
    String subscribers="";
    String postedDate;

    String thumbLink;
    String countLink;
    boolean isSponsored;

    Bitmap channelBitmap;


    public String getViews() {
        return views;
    }

    public String getDuration() {
        return duration;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }


    public YoutubeItem(String name, String link, String duration, String views){
        this.name=name;
        this.link=link;
        this.duration=duration;
        this.views=views;
    }

    /**
     * Two items match when their links are equal; a null item, or a null link on the passed item,
     * throws.
     */
    public boolean isEqualTo(YoutubeItem item){
        return item.getLink().equals(link);
    }

    /**
     * Shallow copy through Object.clone, so strings and the bitmap stay shared; returns null if
     * cloning fails.
     */
    @Override
    protected YoutubeItem clone() {
        YoutubeItem youtubeItem=null;
        try {
            youtubeItem = (YoutubeItem) super.clone();
        } catch (Exception e) {

        }
        return youtubeItem;
    }
}
