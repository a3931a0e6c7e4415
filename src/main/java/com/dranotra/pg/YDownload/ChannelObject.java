/*
 * Serializable holder for a channel's name, links, subscriber text and loaded avatar bitmap.
 */
package com.dranotra.pg.YDownload;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ChannelObject implements Serializable,Cloneable {

        String channelName;
        Bitmap channelBitmap;
        String channelBitmapLink;
        String channelLink;
        String subscribers = "";

        public ChannelObject(String channelName, String channelBitmapLink, String channelLink){

            this.channelName = channelName;
            this.channelBitmapLink = channelBitmapLink;
            this.channelLink = channelLink;
        }

    /**
     * super.clone() copies the fields shallowly, so the copy shares the bitmap and strings; any
     * exception is swallowed and null is returned.
     */
    @Override
    protected ChannelObject clone() {

            ChannelObject newObj = null;
            try {
                newObj = (ChannelObject) super.clone();
            }catch (Exception e){}

        return newObj;
    }
}
