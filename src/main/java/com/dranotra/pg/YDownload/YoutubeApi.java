package com.dranotra.pg.YDownload;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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

    public static AccountDataObject getAccountData(Map<String, String> cookies) throws Exception {
        return new AccountDataObject();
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
