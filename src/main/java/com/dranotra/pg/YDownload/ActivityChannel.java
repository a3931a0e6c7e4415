/*
 * Shows one channel. The name and logo from the passed ChannelObject appear at once, while a
 * background thread reads the channel's video page and posts the result back, where the loading
 * view is hidden and the list is filled. GetChannelVideos is built in onCreate on the main thread,
 * so its Handler side runs handleMessage there and may touch views, while its run method does the
 * network work.
 */
package com.dranotra.pg.YDownload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;

/**
 * A channel's name, logo and videos. Started with the extra "item", a ChannelObject.
 */
public class ActivityChannel extends AppCompatActivity {

    ChannelObject channel;
    RecyclerView videosList;
    View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        channel = (ChannelObject) getIntent().getSerializableExtra("item");
        loading = findViewById(R.id.loading);
        videosList = (RecyclerView) findViewById(R.id.recyclerView);
        videosList.setLayoutManager(new LinearLayoutManager(this));
        ((TextView) findViewById(R.id.channelName)).setText(channel.channelName);
        YoutubeApi.loadBitmapToImageView(this, channel.channelBitmapLink, (ImageView) findViewById(R.id.channelLogo));
        // Network reads can't run on Android's main thread, hence the new thread; the same object
        // then receives the result as a Handler.
        new Thread(new GetChannelVideos()).start();
    }

    /**
     * Reads the channel's video page: its name and logo from the header, and its videos, each
     * carrying the channel's logo too.
     */
    static CollectionItem readChannelPage(String channelLink) throws IOException {
        // The request goes to the channel link plus "/videos", e.g. ".../user/name" becomes
        // ".../user/name/videos"; a failed request throws to the caller.
        Document page = Jsoup.connect(channelLink + "/videos").userAgent(Constants.BROWSER_USER_AGENT).get();
        // get(0) throws when the page has no profile image header, so such a page fails as a
        // whole.
        Element header = page.getElementsByClass("channel-header-profile-image").get(0);
        CollectionItem collection = new CollectionItem();
        collection.channelName = header.attr("title");
        collection.imageLink = header.absUrl("src");
        collection.videos = YoutubeApi.readVideos(page);
        // Every video of this page gets the header image as its channel logo.
        for (YoutubeItem item : collection.videos) {
            item.channelLogoLink = collection.imageLink;
        }
        return collection;
    }

    public class GetChannelVideos extends Handler implements Runnable {
        @Override
        public void handleMessage(Message msg) {
            // The loading view is hidden on success and failure alike; on failure the list stays
            // empty.
            loading.setVisibility(View.GONE);
            if (msg.arg1 == Constants.MESSAGE_SUCCEED) {
                videosList.setAdapter(new YoutubeListAdapter(ActivityChannel.this, ((CollectionItem) msg.obj).videos));
            }
        }

        @Override
        public void run() {
            Message msg = Message.obtain();
            try {
                msg.obj = readChannelPage(channel.channelLink);
            } catch (Exception e) {
                e.printStackTrace();
                msg.arg1 = Constants.MESSAGE_ERROR;
            }
            sendMessage(msg);
        }
    }
}
