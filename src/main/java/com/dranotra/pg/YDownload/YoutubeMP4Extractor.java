package com.dranotra.pg.YDownload;

import android.content.Context;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class YoutubeMP4Extractor {

    /**
     * Reads the video's watch page and returns the URL of its mp4 stream; throws when the page
     * lists none.
     */
    public static String getMp4Url(Context context, String youtubeLink) throws Exception {
        // Only the first mp4 anchor on the page is used, and absUrl resolves its href against the
        // page's own URL.
        Element stream = Jsoup.connect(youtubeLink).userAgent(Constants.BROWSER_USER_AGENT).get()
                .select("a.stream[data-type=mp4]").first();
        if (stream == null) {
            throw new Exception("no mp4 stream");
        }
        return stream.absUrl("href");
    }
}
