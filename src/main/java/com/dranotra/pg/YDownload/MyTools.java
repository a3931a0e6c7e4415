/*
 * Helpers that fetch web pages with Jsoup and pull text, tokens or links out of them, plus a
 * background clear of the app's Picasso image cache. Each request sends the same desktop browser
 * user agent and referrer. The scraping methods block and throw IOException, so callers must run
 * them off the main thread. No method keeps state between calls.
 */
package com.dranotra.pg.YDownload;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MyTools {
    /**
     * Returns four strings in a fixed order: the text of the first div with class y2mp3Live,
     * latestAppVersionYoutube, newAppMsgYoutube and newFeatures. If any of those divs is missing,
     * get(0) throws IndexOutOfBoundsException instead of leaving a null slot.
     */
    public String[] getLiveMessage() throws IOException {
        String[] msgS = new String[4];
        Connection.Response updates = Jsoup.connect("http://updates.example/updates.html")
                .userAgent("Mozilla/9.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                .referrer("http://www.google.com")
                .timeout(5000)
                .method(Connection.Method.GET)
                .execute();
        Document updatesPage = updates.parse();
        Element msg = updatesPage.select("div.y2mp3Live").get(0);
        Element msg2 = updatesPage.select("div.latestAppVersionYoutube").get(0);
        Element msg3 = updatesPage.select("div.newAppMsgYoutube").get(0);
        Element msg4 = updatesPage.select("div.newFeatures").get(0);
        // Re-parsing the element's outer HTML and calling text() gives its visible text with the
        // tags stripped.
        msgS[0] = Jsoup.parse(msg + "").text();
        msgS[1] = Jsoup.parse(msg2 + "").text();
        msgS[2] = Jsoup.parse(msg3 + "").text();
        msgS[3] = Jsoup.parse(msg4 + "").text();
        return msgS;
    }

    /**
     * Two requests run in order. A GET of the form page reads the hidden input with classes vbid
     * and field, and that input's name and value are then posted with the message, so the POST
     * carries the token the form page gave out.
     */
    public void sendRequest(String msg, String from) throws IOException {
        Connection.Response formPage = Jsoup.connect("http://www.i-m.mx/ExampleApp/adpage/")
                .userAgent("Mozilla/9.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                .referrer("http://www.google.com")
                .method(Connection.Method.GET)
                .execute();
        Element token = formPage.parse().select("input.vbid.field").get(0);
        String name = token.attr("name");
        String value = token.attr("value");
        Jsoup.connect("http://www.i-m.mx/send_mail")
                .data(name, value)
                .data("email", from)
                .data("to", "support@mail.example")
                .data("msg", msg)
                .method(Connection.Method.POST)
                .execute();
        System.out.println(value);
    }

    /**
     * Uses find(), so a match anywhere in link counts. The regex is a real pattern, so in
     * "youtu.be" the dot matches any character.
     */
    public boolean checkLinkType(String link, String regex) {
        boolean found = false;
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(link);
        if (m.find()) {
            found = true;
        }
        return found;
    }

    public String getRTSP(String videoLink) throws IOException {
        // For short links the video id is the last path segment, so a link ending in /abc123 gives
        // abc123. Otherwise it is the v query parameter.
        boolean shortlink = checkLinkType(videoLink, "youtu.be");
        String videoId;
        if (shortlink) {
            String[] shortUrl = videoLink.split("/");
            videoId = shortUrl[shortUrl.length - 1];
        } else {
            videoId = Uri.parse(videoLink).getQueryParameter("v");
        }
        Connection.Response videoPage = Jsoup.connect("https://m.youtube.com/watch?v=" + videoId + "&app=m")
                .userAgent("Mozilla/9.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                .referrer("http://www.google.com")
                .method(Connection.Method.GET)
                .execute();
        Document document = videoPage.parse();
        String s = "";
        // Returns the href of the second anchor on the mobile watch page, or an empty string if
        // the page has fewer than two anchors.
        try {
            s = document.select("a").get(1).attr("href");
        } catch (Exception e) {

        }
        return s;
    }

    public String getUpdateLink() throws IOException {
        Connection.Response downloadPage = Jsoup.connect("http://www.mediafire.com/download/o59n1ck5a1na53i/YoutubeToMp3.apk")
                .userAgent("Mozilla/9.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                .referrer("http://www.google.com")
                .method(Connection.Method.GET)
                .execute();
        // Takes the first script inside the first div.download_link. split("=")[3] keeps the text
        // after the third '=' in its HTML, then semicolons, quotes and spaces are removed and the
        // first line is kept.
        Element script = downloadPage.parse().select("div.download_link").get(0).select("script").get(0);
        String[] dList = (script + "").split("=")[3].replace(";", "").replace("\"", "").replace(" ", "").split("\n");
        return dList[0];
    }

    /**
     * Returns the raw response body without parsing it, and waits up to 30 seconds for the reply.
     */
    static String getUpdateJsonString()throws IOException{
        Connection.Response getJson = Jsoup.connect("http://app.example/update.php")
                .userAgent("Mozilla/9.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                .referrer("http://www.google.com")
                .timeout(30000)
                .method(Connection.Method.GET)
                .execute();
        return getJson.body();
    }

    /**
     * Deletes picasso-cache under the app cache directory on a new thread, so the call returns at
     * once. The log line reports whether the whole tree was deleted.
     */
    static void clearPicassoCache(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File f = new File(context.getCacheDir(), "picasso-cache");
                if (f.exists()) {
                    boolean deleted = deleteDir(f);
                    Log.e("Cleared Picasse", deleted + "");
                }
            }
        }).start();
    }

    /**
     * Works depth first and deletes every child before the directory itself. It stops at the first
     * child that can't be deleted and returns false, leaving the rest in place. A plain file skips
     * the loop and is deleted directly.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
