package com.dranotra.pg.YDownload;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class YoutubeApi {

    public static ArrayList<YoutubeItem> getRecommended() throws Exception {
        return new ArrayList<>();
    }

    public static ArrayList<YoutubeItem> getTrending() throws Exception {
        return new ArrayList<>();
    }

    public static ArrayList<YoutubeItem> getSearchResults(String query, int page) throws Exception {
        return new ArrayList<>();
    }

    public static ArrayList<CollectionItem> getCollectionStatic(FileManager fileManager) throws Exception {
        return new ArrayList<>();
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
        accountDataObject.thumb = BitmapFactory.decodeStream(photoUrl.openConnection().getInputStream());
        return accountDataObject;
    }

    public static Map<String, YoutubeItem> getWishListHash(Context context) {
        return new HashMap<>();
    }

    public static void addToWishList(Context context, YoutubeItem item) {
    }

    public static void removeFromWishList(Context context, YoutubeItem item) {
    }

    public static void generateSponsoredClick(String countLink) {
    }

    public static void loadBitmapToImageView(Activity activity, String link, ImageView imageView) {
    }

    public static void loadBitmapToImageView(Fragment fragment, String link, ImageView imageView) {
    }
}
