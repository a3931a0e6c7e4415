/*
 * Reads YouTube pages with Jsoup and turns them into the app's items: list and channel pages
 * through readVideos, the account page through getAccountData, and collections through the
 * channels saved in channel usage. It also keeps the wish list as two serialized files, an ordered
 * list and a map by link, which the add and remove methods write together. The page reads block on
 * the network, so callers run them off the main thread, while the image helpers hand loading to
 * Glide.
 */
package com.dranotra.pg.YDownload;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class YoutubeApi {

    public static ArrayList<YoutubeItem> getRecommended() throws Exception {
        return getVideoList("https://www.youtube.com/");
    }

    public static ArrayList<YoutubeItem> getTrending() throws Exception {
        return getVideoList("https://www.youtube.com/feed/trending");
    }

    public static ArrayList<YoutubeItem> getSearchResults(String query, int page) throws Exception {
        // The query is URL-encoded as UTF-8, e.g. "cats & dogs" becomes "cats+%26+dogs", and page
        // picks the results page by number.
        return getVideoList("https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8")
                + "&page=" + page);
    }

    /**
     * Reads the yt-lockup videos of a list page. Network and parse failures reach the caller.
     */
    private static ArrayList<YoutubeItem> getVideoList(String pageLink) throws Exception {
        return readVideos(Jsoup.connect(pageLink).userAgent(Constants.BROWSER_USER_AGENT).get());
    }

    /**
     * The yt-lockup videos of a page (list pages and channel pages share the markup).
     */
    static ArrayList<YoutubeItem> readVideos(Document document) {
        ArrayList<YoutubeItem> items = new ArrayList<>();
        for (Element lockup : document.getElementsByClass("yt-lockup-video")) {
            // A lockup without a title or byline link makes first() null, and meta needs two
            // entries, posted date first and views second, or get(1) throws; either way the whole
            // list fails, not one video.
            Element title = lockup.select(".yt-lockup-title a").first();
            Element channel = lockup.select(".yt-lockup-byline a").first();
            Elements meta = lockup.select(".yt-lockup-meta-info li");
            YoutubeItem item = new YoutubeItem(title.attr("title"), title.absUrl("href"),
                    lockup.getElementsByClass("video-time").text(), meta.get(1).text());
            item.channelName = channel.text();
            item.channelLink = channel.absUrl("href");
            item.postedDate = meta.get(0).text();
            // The thumbnail is the raw src of the first img that has one, not resolved to an
            // absolute URL.
            item.thumbLink = lockup.select("img").attr("src");
            Element ad = lockup.getElementsByClass("ad-badge").first();
            // An ad-badge marks a sponsored result; its link becomes the count link that
            // generateSponsoredClick requests.
            item.isSponsored = ad != null;
            if (ad != null) item.countLink = ad.absUrl("href");
            items.add(item);
        }
        return items;
    }

    /**
     * One collection per channel in channel usage, read from the channel's video page; a channel
     * whose page fails is left out. Empty when no channel is used yet.
     */
    public static ArrayList<CollectionItem> getCollectionStatic(FileManager fileManager) throws Exception {
        ArrayList<CollectionItem> collections = new ArrayList<>();
        // Channels are read in stored order, one network request after another.
        ArrayList<String> channels = (ArrayList<String>) fileManager.readObject(Constants.AUTO_SAVED_CHANNELS_FILE);
        if (channels == null) {
            return collections;
        }
        for (String channelLink : channels) {
            try {
                // Failures are caught per channel, so one bad page doesn't lose the other
                // collections.
                collections.add(ActivityChannel.readChannelPage(channelLink));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return collections;
    }

    /**
     * Reads the account picker of the account page; without a logged-in account it is missing and
     * the call throws.
     */
    public static AccountDataObject getAccountData(Map<String, String> cookies) throws Exception {
        Document doc = Jsoup.connect("https://www.youtube.com/account")
                .userAgent(Constants.BROWSER_USER_AGENT)
                .referrer("http://www.google.com")
                .cookies(cookies)
                .get();
        Element picker = doc.getElementById("yt-masthead-account-picker");
        AccountDataObject accountDataObject = new AccountDataObject();
        accountDataObject.email = picker.getElementsByClass("yt-masthead-picker-active-account").get(0).text();
        accountDataObject.username = picker.getElementsByClass("yt-masthead-picker-name").get(0).text();
        URL photoUrl = new URL(picker.getElementsByClass("yt-masthead-picker-photo").get(0).absUrl("src"));
        // The photo is downloaded and decoded in this call; decodeStream returns null when the
        // data isn't an image.
        accountDataObject.thumb = BitmapFactory.decodeStream(photoUrl.openConnection().getInputStream());
        return accountDataObject;
    }

    /**
     * The wish list by link; empty when nothing was saved yet.
     */
    public static Map<String, YoutubeItem> getWishListHash(Context context) {
        HashMap<String, YoutubeItem> hash = (HashMap<String, YoutubeItem>) new FileManager(context)
                .readObject(Constants.SAVED_VIDEOS_FILE_HASHMAP);
        return hash == null ? new HashMap<String, YoutubeItem>() : hash;
    }

    /**
     * The wish list as ActivityFavorites shows it, newest first.
     */
    static ArrayList<YoutubeItem> getWishList(FileManager fileManager) {
        ArrayList<YoutubeItem> list = (ArrayList<YoutubeItem>) fileManager.readObject(Constants.SAVED_VIDEOS_FILE);
        return list == null ? new ArrayList<YoutubeItem>() : list;
    }

    public static void addToWishList(Context context, YoutubeItem item) {
        FileManager fileManager = new FileManager(context);
        Map<String, YoutubeItem> hash = getWishListHash(context);
        // The map gives the duplicate check by link; an item already saved is not added again and
        // nothing is written.
        if (hash.containsKey(item.link)) return;
        // the bitmap is not Serializable, so the saved copy goes without it
        YoutubeItem saved = item.clone();
        saved.channelBitmap = null;
        ArrayList<YoutubeItem> list = getWishList(fileManager);
        // Inserting at index 0 keeps the list newest first.
        list.add(0, saved);
        hash.put(saved.link, saved);
        fileManager.writeObject(list, Constants.SAVED_VIDEOS_FILE);
        fileManager.writeObject(hash, Constants.SAVED_VIDEOS_FILE_HASHMAP);
    }

    public static void removeFromWishList(Context context, YoutubeItem item) {
        FileManager fileManager = new FileManager(context);
        Map<String, YoutubeItem> hash = getWishListHash(context);
        ArrayList<YoutubeItem> list = getWishList(fileManager);
        // Walking backwards keeps the unvisited indices valid while removing; every entry matching
        // isEqualTo is removed, while the map entry is removed by link.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isEqualTo(item)) list.remove(i);
        }
        hash.remove(item.link);
        fileManager.writeObject(list, Constants.SAVED_VIDEOS_FILE);
        fileManager.writeObject(hash, Constants.SAVED_VIDEOS_FILE_HASHMAP);
    }

    /**
     * Requests the sponsored result's count link on a new thread; the answer is not needed.
     */
    public static void generateSponsoredClick(final String countLink) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Jsoup.connect(countLink).userAgent(Constants.BROWSER_USER_AGENT).ignoreContentType(true).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void loadBitmapToImageView(Activity activity, String link, ImageView imageView) {
        // Glide ties the load to the activity's lifecycle, so it stops when the activity is
        // destroyed.
        Glide.with(activity).load(link).into(imageView);
    }

    public static void loadBitmapToImageView(Fragment fragment, String link, ImageView imageView) {
        // This overload ties the load to the fragment's lifecycle instead.
        Glide.with(fragment).load(link).into(imageView);
    }
}
