/*
 * Fetches the subscriptions feed on a background thread with the saved cookies, parses each
 * channel block into a ChannelObject and posts the list to the GetChannels handler on the main
 * thread. That handler hides the spinner and shows the empty text when the read failed or found no
 * channel; otherwise it fills the ListView with name-and-logo rows, and a tap opens
 * ActivityChannel with the tapped ChannelObject.
 */
package com.dranotra.pg.YDownload;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The channels the logged-in account subscribes to, read from the subscriptions page with the
 * saved cookies; a tap opens the channel.
 */
public class ActivitySubscribedChannels extends AppCompatActivity {
    ListView channelList;
    View loading, emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribed_channels);
        channelList = (ListView) findViewById(R.id.subscribedChannelsList);
        loading = findViewById(R.id.subscribedChannelsLoading);
        emptyText = findViewById(R.id.subscribedChannelsEmpty);
        // GetChannels is built here on the main thread, so its Handler side delivers the result
        // there while run does the network read on the new thread.
        new Thread(new GetChannels()).start();
    }

    class GetChannels extends Handler implements Runnable {
        @Override
        public void handleMessage(Message msg) {
            loading.setVisibility(View.GONE);
            final ArrayList<ChannelObject> channels = (ArrayList<ChannelObject>) msg.obj;
            // channels is never null, because run stores the list in both outcomes; when a failure
            // came after some channels were parsed, only the empty text is shown.
            if (msg.arg1 == Constants.MESSAGE_ERROR || channels.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
                return;
            }
            channelList.setAdapter(new ArrayAdapter<ChannelObject>(ActivitySubscribedChannels.this,
                    R.layout.subscribed_channel_item, channels) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows are reused while scrolling; only a missing row is inflated, and name
                    // and logo are set again on every call so a reused row doesn't keep an earlier
                    // channel.
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.subscribed_channel_item, parent, false);
                    }
                    ChannelObject channel = getItem(position);
                    ((TextView) convertView.findViewById(R.id.channelName)).setText(channel.channelName);
                    YoutubeApi.loadBitmapToImageView(ActivitySubscribedChannels.this, channel.channelBitmapLink,
                            (ImageView) convertView.findViewById(R.id.channelLogo));
                    return convertView;
                }
            });
            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(ActivitySubscribedChannels.this, ActivityChannel.class);
                    // channels is the same list the adapter shows, so the position maps straight
                    // to the tapped channel.
                    intent.putExtra("item", channels.get(position));
                    startActivity(intent);
                }
            });
        }

        @Override
        public void run() {
            Message msg = Message.obtain();
            ArrayList<ChannelObject> channels = new ArrayList<>();
            try {
                // The request carries the saved cookies, so the page is read as the logged-in
                // account.
                Document doc = Jsoup.connect("https://www.youtube.com/feed/channels")
                        .userAgent(Constants.BROWSER_USER_AGENT)
                        .referrer("http://www.google.com")
                        .cookies(Cookies.getCookies())
                        .get();
                for (Element channel : doc.getElementsByClass("yt-lockup-channel")) {
                    // The block's first title link gives the name (its title attribute) and the
                    // channel link, and its first image gives the logo, both as absolute URLs; a
                    // block missing either makes get(0) throw and ends the loop with an error.
                    Element link = channel.select(".yt-lockup-title a").get(0);
                    channels.add(new ChannelObject(link.attr("title"),
                            channel.select("img").get(0).absUrl("src"), link.absUrl("href")));
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg.arg1 = Constants.MESSAGE_ERROR;
            }
            // Set after the try so the handler receives a list whether or not the read failed.
            msg.obj = channels;
            sendMessage(msg);
        }
    }
}
