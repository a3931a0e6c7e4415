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

    /**
     * One collection per channel in channel usage, read from the channel's video page; a channel
     * whose page fails is left out. Empty when no channel is used yet.
     */
    public static ArrayList<CollectionItem> getCollectionStatic(FileManager fileManager) throws Exception {
        ArrayList<CollectionItem> collections = new ArrayList<>();
        ArrayList<String> channels = (ArrayList<String>) fileManager.readObject(Constants.AUTO_SAVED_CHANNELS_FILE);
        if (channels == null) {
            return collections;
        }
        for (String channelLink : channels) {
            try {
                collections.add(ActivityChannel.readChannelPage(channelLink));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return collections;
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
