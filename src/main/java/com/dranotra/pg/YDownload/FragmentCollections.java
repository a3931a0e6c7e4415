/*
 * Shows a feed of videos from the saved channel links. A background thread fetches each channel's
 * videos page with Jsoup, keeps up to three random videos per channel with thumbnail and channel
 * logo, and hands the list to the main thread, which shuffles it into a RecyclerView. All rows
 * share one player view. After each scroll-state change it moves into the first completely visible
 * row, and that row's playable link is extracted in the background if not yet known. The newest
 * extraction thread is kept in a field, so results for rows already left are dropped.
 */
package com.dranotra.pg.YDownload;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AnimRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentCollections extends Fragment {

    /**
     * Set at the end of each onCreateView and never cleared here. getInstance therefore returns
     * null before the first view exists and the latest fragment after that.
     */
    private static FragmentCollections instance;

    RecyclerView recyclerView;
    /**
     * The single player view that moves between rows. A View has at most one parent, so every move
     * first removes it from its old row.
     */
    CustomExoPlayerView player;
    View loading;
    /**
     * Screen height in pixels, read before any row is created. Each row's player area is sized
     * from it.
     */
    int screenHeight;
    FileManager fileManager;
    View background;
    /**
     * The newest background extraction. The main-thread handler checks a result against this
     * thread's identity, and null means no pending result is wanted.
     */
    Thread loadVideoThread = null;
    /**
     * Null until the first load finishes. The scroll listener reads its list only once a row
     * exists, and rows exist only after this is set.
     */
    YoutubeCollectionsAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View main = inflater.inflate(R.layout.fragment_collections_layout,null);
        loading = main.findViewById(R.id.progressBar);
        recyclerView = main.findViewById(R.id.recyclerView);
        fileManager = new FileManager(getActivity());
        background = main.findViewById(R.id.backgroundCollections);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                llm.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        player = new CustomExoPlayerView(getActivity());
        // refreshCollections also sets the scroll listener.
        refreshCollections();
        instance = this;
        return main;
    }

    public static FragmentCollections getInstance(){
        return instance;
    }

    public CustomExoPlayerView getPlayer(){
        return player;
    }

    /**
     * Reloads the feed. It takes the player out of any row and stops it, drops any pending
     * extraction, installs a fresh scroll listener and starts a background load whose result
     * replaces the adapter.
     */
    public void refreshCollections(){
        ViewGroup previousParent = ((ViewGroup)player.getParent());
        if(previousParent!=null) {
            previousParent.removeView(player);
        }
        player.release();
        // A fresh listener forgets the focused row, and a running extraction no longer counts.
        loadVideoThread = null;
        // Clearing first leaves exactly one listener. With two, each would move the player on the
        // same scroll.
        recyclerView.clearOnScrollListeners();
        setScrollVideoLoader();
        new Thread(new GenerateRecommendedVideos()).start();
    }

    @Override
    public void onPause() {
        // The null check covers a fragment whose view was never created.
        if(player!=null){
            player.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(player!=null){
            player.release();
        }
        super.onDestroy();
    }

    public void setScrollVideoLoader(){
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Adapter position of the row that holds the player, or -1 before any row has been
            // focused.
            int lastCompletelyVisible = -1;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.i("SCROLL STATE","CHANGED");
                LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                // Returns -1 when no row fits fully on screen, for example when the list is empty.
                // Nothing changes then.
                int visibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                if(visibleItemPosition!=-1){
                    // Acting only when the position changes keeps the player running while
                    // scrolling does not move focus to another row.
                    if(visibleItemPosition!=lastCompletelyVisible){
                        YoutubeCollectionsAdapter.MyViewHolder holderPrevious;
                        // Stopping first ends the old row's playback before the player moves.
                        player.release();
                        player.showUIElements();
                        // Dims the previously focused row from full to half opacity. The alpha
                        // check skips a row that is already dim, and a row scrolled away has no
                        // holder and is skipped.
                        if(lastCompletelyVisible!=-1){
                            holderPrevious = (YoutubeCollectionsAdapter.MyViewHolder)recyclerView.findViewHolderForAdapterPosition(lastCompletelyVisible);
                            if(holderPrevious!=null && holderPrevious.itemView.getAlpha()==1.0f){
                                AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.5f);
                                animation1.setDuration(500);
                                holderPrevious.itemView.setAlpha(0.5f);
                                holderPrevious.itemView.startAnimation(animation1);
                            }
                        }else{
                            // On the first focus there is no previous row, so the new row is
                            // raised from half opacity here instead.
                            holderPrevious = (YoutubeCollectionsAdapter.MyViewHolder)recyclerView.findViewHolderForAdapterPosition(visibleItemPosition);
                            if(holderPrevious!=null && holderPrevious.itemView.getAlpha()==0.5f){
                                AlphaAnimation animation1 = new AlphaAnimation(0.5f, 1.0f);
                                animation1.setDuration(500);
                                holderPrevious.itemView.setAlpha(1.0f);
                                holderPrevious.itemView.startAnimation(animation1);
                            }
                        }
                        lastCompletelyVisible = visibleItemPosition;
                        final YoutubeCollectionsAdapter.MyViewHolder holder = (YoutubeCollectionsAdapter.MyViewHolder)recyclerView.findViewHolderForAdapterPosition(visibleItemPosition);
                        // The position came from the layout manager, so it is valid in the
                        // adapter's current list.
                        final CollectionItem item = adapter.itemsArrayList.get(visibleItemPosition);
                        // The thumbnail shows in the player until the video is set up.
                        player.setVideoThumb(item.thumb);
                        AlphaAnimation animation1 = new AlphaAnimation(0.5f, 1.0f);
                        animation1.setDuration(500);
                        holder.itemView.setAlpha(1.0f);
                        holder.itemView.startAnimation(animation1);
                        Log.e("completly visible","true");
                        // Move the shared player into the newly focused item
                        ViewGroup previousParent = ((ViewGroup)player.getParent());
                        // addView throws if the view still has a parent, so the player is detached
                        // from the old row first.
                        if(previousParent!=null) {
                            previousParent.removeView(player);
                        }
                        holder.container.addView(player);
                        if(item.mp4Link==null){
                            // Created on the thread that delivers scroll callbacks, the main
                            // thread, so player setup runs there after the background extraction.
                            // A thread that is no longer the newest belongs to a row left since.
                            final Handler handler = new Handler(){
                                @Override
                                public void handleMessage(Message msg) {
                                    if(msg.obj!=loadVideoThread) return;
                                    player.prepareInstance();
                                    player.setUpPlayer(item.mp4Link,"",false,item.videoLink);
                                }
                            };
                            // Interrupting stops the old extraction only if it is blocked in a
                            // call that responds to interrupts. Its result is dropped either way,
                            // because loadVideoThread no longer points at it.
                            if(loadVideoThread!=null){
                                try {
                                    loadVideoThread.interrupt();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            loadVideoThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String url = YoutubeMP4Extractor.getMp4Url(getActivity(), item.videoLink);
                                        // Storing the link on the item means a later visit to this
                                        // row takes the else branch and skips extraction.
                                        item.mp4Link = url;
                                        // The message carries this thread, which handleMessage
                                        // compares with loadVideoThread. If extraction throws, no
                                        // message is sent and the row keeps only the thumbnail.
                                        handler.sendMessage(Message.obtain(handler, 0, Thread.currentThread()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            loadVideoThread.start();
                        }else{
                            // Clearing the field makes any extraction still running for an earlier
                            // row fail the handler's check.
                            loadVideoThread = null;
                            player.prepareInstance();
                            player.setUpPlayer(item.mp4Link,"",false,item.videoLink);
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the animation resource with the activity's context and starts it on the view at once.
     */
    public void applyAnimation(View v,@AnimRes int animationId){
        Animation animation = AnimationUtils.loadAnimation(getActivity(), animationId);
        v.startAnimation(animation);
    }

    /**
     * Runs on the background thread and does network and image decoding work. Items come grouped
     * by channel in the saved order; the caller shuffles them.
     */
    public ArrayList<CollectionItem> getCollection()throws IOException {
        ArrayList<CollectionItem> items = new ArrayList<>();
        // Null when no channel file exists. The loop below then throws, and run turns that into an
        // empty list.
        ArrayList<String> channels = (ArrayList<String>)fileManager.readObject(Constants.AUTO_SAVED_CHANNELS_FILE);
        Random random = new Random();
        for(String channel:channels){
            try {
                String channelVideoLink = channel + "/videos";
                // Fetches the channel's videos page. Any exception from here through the logo
                // decode skips this whole channel and moves on to the next.
                Connection.Response channelResponse = Jsoup.connect(channelVideoLink).userAgent("Mozilla/9.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").method(Connection.Method.GET).execute();
                Document channelPage = channelResponse.parse();
                // The first element of this class gives the channel name from its title and the
                // logo address from its src. If there is no such element, get(0) throws and the
                // channel is skipped.
                Element channelElement = channelPage.getElementsByClass("channel-header-profile-image").get(0);
                String channelName = channelElement.attr("title");
                String channelImageLink = channelElement.attr("src");
                URL channelImageUrl = new URL(channelImageLink);
                // decodeStream gives null for bytes that are not an image; the row then shows no
                // logo.
                Bitmap channelBitmap = BitmapFactory.decodeStream(channelImageUrl.openConnection().getInputStream());
                Elements videos = channelPage.getElementsByClass("yt-lockup-title");
                // Makes three independent random picks, so a channel yields up to three items.
                for(int x=0;x<3;x++){
                    try {
                        // nextInt(size) picks any index. With no video the bound is 0 and nextInt
                        // throws; that is caught below, and the channel yields no items.
                        Element element = videos.get(random.nextInt(videos.size())).select("a").get(0);
                        String link = "https://www.youtube.com"+element.attr("href");
                        // With an href of /watch?v=abc123, link is the full watch address and the
                        // text after the first '=' is abc123, which names the thumbnail path
                        // below.
                        String parsedLink = link.split("=")[1];
                        String image = "http://i.ytimg.com/vi/"+parsedLink+"/mqdefault.jpg";
                        String name = element.attr("title");
                        URL thumbUrl = new URL(image);
                        Bitmap bitmap = BitmapFactory.decodeStream(thumbUrl.openConnection().getInputStream());
                        CollectionItem collectionItem = new CollectionItem();
                        collectionItem.videoLink = link;
                        collectionItem.videoName = name;
                        collectionItem.thumb = bitmap;
                        collectionItem.channelBitmap = channelBitmap;
                        collectionItem.channelName = channelName;
                        // A pick that throws anywhere above adds nothing, and the loop goes on to
                        // the next pick.
                        items.add(collectionItem);
                    }catch (Exception e){

                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return items;
    }

    public class YoutubeCollectionsAdapter extends RecyclerView.Adapter<YoutubeCollectionsAdapter.MyViewHolder> {

        /**
         * Rows are bound straight from this list, and the scroll listener indexes it by adapter
         * position.
         */
        ArrayList<CollectionItem> itemsArrayList;
        int lastPosition = -1;

        public YoutubeCollectionsAdapter(ArrayList<CollectionItem> items){
            this.itemsArrayList = items;
        }

        public void setArray(ArrayList<CollectionItem> items){
            this.itemsArrayList = items;
        }

        public ArrayList<CollectionItem> getItemsArrayList(){
            return itemsArrayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.collection_list_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onViewDetachedFromWindow(MyViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public void onViewRecycled(MyViewHolder holder) {
            super.onViewRecycled(holder);
            // Stops a fade still running on the view, so it does not carry into the row the view
            // is rebound to.
            holder.itemView.clearAnimation();
        }

        @Override
        public void onViewAttachedToWindow(MyViewHolder holder) {
            super.onViewAttachedToWindow(holder);
        }

        /**
         * Sets text and logo, and attaches click actions that each capture this row's item.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final CollectionItem item = itemsArrayList.get(position);
            holder.name.setText(item.videoName);
            holder.channelName.setText(item.channelName);
            // A logo that could not be decoded is null; the row then shows none.
            if(item.channelBitmap!=null) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getResources(), item.channelBitmap);
                // A corner radius of half the larger side makes the image round.
                circularBitmapDrawable.setCornerRadius(Math.max(item.channelBitmap.getWidth(),
                        item.channelBitmap.getHeight()) / 2.0f);
                holder.channelImage.setImageDrawable(circularBitmapDrawable);
            } else {
                holder.channelImage.setImageDrawable(null);
            }
            holder.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the converter screen with the video page link as plain text.
                    Intent i = new Intent(getActivity(),PopupConverterActivity.class);
                    i.putExtra(Intent.EXTRA_TEXT,item.videoLink);
                    startActivity(i);
                }
            });

            holder.openItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The extracted link exists only after this row has been focused and its
                    // extraction has finished.
                    if(item.mp4Link==null){
                        Toast.makeText(getActivity(), "Please wait for player to load", Toast.LENGTH_SHORT).show();
                    }else{
                        player.release();
                        Intent i = new Intent(getActivity(),ActivityYoutubeItem.class);
                        i.putExtra(Intent.EXTRA_TEXT,item.videoLink);
                        i.putExtra(Constants.MP4_LINK_EXTRA,item.mp4Link);
                        // Passes the page link, the extracted link and the player's current
                        // position as extras.
                        i.putExtra(Constants.LAST_POSITION_EXTRA,player.getCurrentPosition());
                        startActivity(i);
                    }
                }
            });

            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the video link as plain text through the system chooser.
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, item.videoLink);
                    startActivity(Intent.createChooser(sharingIntent, "Share video using"));
                }
            });
        }

        @Override
        public int getItemCount() {
            return itemsArrayList.size();
        }

        /**
         * Holds one row's views. The container is where the shared player is added.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder{
            TextView name,channelName;
            Button download;
            View share,openItem;
            ImageView channelImage;
            ViewGroup container;
            public MyViewHolder(View view){
                super(view);
                // Every row starts at half opacity; the scroll listener raises only the focused
                // one to full.
                itemView.setAlpha(0.5f);
                share = view.findViewById(R.id.shareButton);
                openItem = view.findViewById(R.id.openYoutubeItem);
                download = view.findViewById(R.id.download);
                channelImage = view.findViewById(R.id.channelImage);
                channelName = view.findViewById(R.id.channelName);
                name = view.findViewById(R.id.videoName);
                container = view.findViewById(R.id.playerContainer);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)container.getLayoutParams();
                // The player area is 40 percent of the screen height, rounded: 1920 pixels gives
                // 768. The cast requires the container's parent to be a LinearLayout.
                layoutParams.height = (int)Math.round(screenHeight*.4);
                container.setLayoutParams(layoutParams);
            }

        }
    }

    /**
     * Serves both sides of the load. As a Runnable, its run executes on the thread started in
     * refreshCollections. As a Handler created in refreshCollections, which onCreateView calls on
     * the main thread, it receives the result in handleMessage on that thread.
     */
    public class GenerateRecommendedVideos extends Handler implements Runnable{

        @Override
        public void handleMessage(Message msg) {
            loading.setVisibility(View.GONE);
            ArrayList<CollectionItem> collectionItems = (ArrayList<CollectionItem>)msg.obj;
            // Shuffling mixes items that arrive grouped by channel. No row is focused, and the
            // player is not placed, until the scroll state first changes.
            Collections.shuffle(collectionItems);
            adapter = new YoutubeCollectionsAdapter(collectionItems);
            recyclerView.setAdapter(adapter);
            // An empty list shows the empty-state background with a scale-in animation; that
            // includes the list sent after a failure.
            if(collectionItems.size()==0){
                background.setVisibility(View.VISIBLE);
                applyAnimation(background,R.anim.scale_in);
            }
        }

        @Override
        public void run() {
            // Both paths send a list, so the progress indicator is hidden whether loading
            // succeeded or threw an exception.
            try{
                ArrayList<CollectionItem> items = getCollection();
                Message message = Message.obtain();
                message.obj = items;
                sendMessage(message);
            }catch (Exception e){
                e.printStackTrace();
                Message message = Message.obtain();
                message.obj = new ArrayList<CollectionItem>();
                sendMessage(message);
            }
        }

    }
}
