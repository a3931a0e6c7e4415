package com.dranotra.pg.YDownload;

import android.content.Context;

public class YoutubeMP4Extractor {

    public static String getMp4Url(Context context, String youtubeLink) throws Exception {
        throw new Exception("no mp4 stream");
    }
}
