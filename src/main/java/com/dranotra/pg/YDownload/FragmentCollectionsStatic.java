/*
 * Shows a pull-to-refresh list of collections, where each row is a channel with a horizontal strip
 * of its videos. Loading runs off the UI thread: GetCollectionsThread is both the Runnable and the
 * Handler, so run() fetches through YoutubeApi.getCollectionStatic, shuffles, and posts a Message
 * back to handleMessage. There, arg1 0 means the list is in obj and a new
 * YoutubeCollectionsAdapter is installed, and arg1 1 shows the empty-list view. Each channel row
 * builds its own VideosAdapter, and taps open ActivityChannel or ActivityYoutubeItem with a
 * shared-element transition.
 */
package com.dranotra.pg.YDownload;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentCollectionsStatic extends Fragment {

    FileManager fileManager;
    SwipeRefreshLayout swipeRefreshLayout;
    View emptyListMessage,loading;
    RecyclerView collectionsList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root is not attached here; the fragment manager adds
        // the returned view itself.
        View root = inflater.inflate(R.layout.fragment_collections_static,null);
        swipeRefreshLayout  = root.findViewById(R.id.swipeRefreshLayout);
        loading             = root.findViewById(R.id.loading);
        collectionsList     = root.findViewById(R.id.recyclerViewCollections);
        // Handed to YoutubeApi on the worker thread in GetCollectionsThread.run().
        fileManager         = new FileManager(getActivity());
        emptyListMessage    = root.findViewById(R.id.backgroundCollections);

        // The loader is constructed here on the main thread, so its no-argument Handler binds to
        // the main Looper and handleMessage touches views on the UI thread.
        new Thread(new GetCollectionsThread()).start();

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a fresh loader with its own handler; whichever message is
                // handled last decides what stays on screen.
                new Thread(new GetCollectionsThread()).start();
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Overrides printStackTrace to write an info log line instead of a trace, and getMessage to
     * return fixed text.
     */
    class SameDataException extends Exception{

        @Override
        public void printStackTrace() {
            Log.i("DataException","Same channels not updating");
        }

        @Override
        public String getMessage() {
            return "Same channels -> not updating";
        }
    }

    class GetCollectionsThread extends Handler implements Runnable{

        @Override
        public void handleMessage(Message msg) {
            // Runs for both outcomes, so the first-load indicator and the pull-to-refresh spinner
            // both stop whether the fetch succeeded or not.
            AnimationTools.hideView(getActivity(),loading);
            swipeRefreshLayout.setRefreshing(false);
            switch (msg.arg1){
                case 0:{
                    Log.e("COLLECTION","SUCCEEDED");
                    emptyListMessage.setVisibility(View.GONE);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                    linearLayoutManager.setAutoMeasureEnabled(true);
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                            collectionsList.getContext(),
                            linearLayoutManager.getOrientation()
                    );

                    // The cast relies on run() putting the list in obj whenever arg1 is 0.
                    ArrayList<CollectionItem> collectionItems = (ArrayList<CollectionItem>) msg.obj;
                    YoutubeCollectionsAdapter adapter = new YoutubeCollectionsAdapter(collectionItems);

                    // Only the first list gets the divider; later refreshes keep that one.
                    if(collectionsList.getAdapter()==null) collectionsList.addItemDecoration(dividerItemDecoration);
                    // A new layout manager and adapter are set on every successful load, so all
                    // rows are rebound from the new list.
                    collectionsList.setLayoutManager(linearLayoutManager);
                    collectionsList.setAdapter(adapter);
                    // Logs each channel name at error level, one line per collection.
                    for (CollectionItem item : adapter.itemsArrayList){
                        Log.e("Channel",item.channelName);
                    }

                    break;
                }
                case 1:{
                    // Both an empty result and a thrown exception arrive here; the current adapter
                    // is not replaced, so rows from an earlier load stay under the message.
                    emptyListMessage.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        @Override
        public void run() {
            try{
                ArrayList<CollectionItem> collectionItems = YoutubeApi.getCollectionStatic(fileManager);
                // Randomises the order on every load, so the same collections appear in a
                // different order after each refresh.
                Collections.shuffle(collectionItems);
                Message msg = Message.obtain();
                // An empty list is reported as arg1 1 without an obj, matching the failure path.
                if (collectionItems.size() == 0)
                    msg.arg1 = 1;
                else{
                    msg.obj = collectionItems;
                    msg.arg1 = 0;
                }

                sendMessage(msg);
            }catch (Exception e){
                // Catches any exception; for example, a null return from getCollectionStatic
                // throws a NullPointerException in shuffle and ends here as arg1 1.
                e.printStackTrace();
                Message msg = Message.obtain();
                msg.arg1 = 1;
                sendMessage(msg);
            }
        }
    }

    public class YoutubeCollectionsAdapter extends RecyclerView.Adapter<YoutubeCollectionsAdapter.MyViewHolder> {

        ArrayList<CollectionItem> itemsArrayList;
        int lastPosition = -1;

        public YoutubeCollectionsAdapter(ArrayList<CollectionItem> itemsArrayList) {
            this.itemsArrayList = itemsArrayList;
        }

        /**
         * Only swaps the reference; callers must notify the adapter for visible rows to change.
         */
        public void setArray(ArrayList<CollectionItem> itemsArrayList){
            this.itemsArrayList = itemsArrayList;
        }
        public ArrayList<CollectionItem> getItemsArrayList(){
            return itemsArrayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_list_item_static, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onViewDetachedFromWindow(MyViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public void onViewRecycled(MyViewHolder holder) {
            super.onViewRecycled(holder);
            // Stops any running animation so a recycled row does not carry it into its next bind.
            holder.itemView.clearAnimation();
        }

        @Override
        public void onViewAttachedToWindow(MyViewHolder holder) {
            super.onViewAttachedToWindow(holder);
        }

        //-----------------------------------Binding ViewHolder--------------------------------------//

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final CollectionItem item = itemsArrayList.get(position);

            // The channel image is loaded with the activity as context.
            YoutubeApi.loadBitmapToImageView(getActivity(),item.imageLink, holder.channelImage);

            // A new adapter and layout manager are built for the nested list on every bind, so
            // each row's fade-in tracker starts again at -1.
            VideosAdapter adapter = new VideosAdapter(item.videos);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false);
            holder.videosList.setLayoutManager(linearLayoutManager);
            holder.videosList.setAdapter(adapter);

            holder.channelName.setText(item.channelName);

            holder.openItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The channel is built from the first video's channel fields, so opening a row
                    // requires at least one video.
                    YoutubeItem ytItem = item.videos.get(0);
                    ChannelObject channelObject = new ChannelObject(ytItem.channelName, ytItem.channelLogoLink, ytItem.channelLink);
                    // The channel card view is the shared element, matched in ActivityChannel by
                    // the transition name from string resources.
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(getActivity(), holder.itemView.findViewById(R.id.channelCardView),
                                    getString(R.string.channelLogoTransitionName));
                    Intent intent = new Intent(getActivity(),ActivityChannel.class);
                    intent.putExtra("item",channelObject);
                    startActivity(intent,options.toBundle());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the list passed to the constructor or to setArray.
            return itemsArrayList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            /**
             * openItem receives the click listener; channelImage, channelName and videosList are
             * filled in onBindViewHolder.
             */
            View openItem;
            ImageView channelImage;
            TextView channelName;
            RecyclerView videosList;

            public MyViewHolder(View mainView) {
                super(mainView);
                openItem     = mainView.findViewById(R.id.openYoutubeItem);
                channelImage = mainView.findViewById(R.id.channelImage);
                channelName  = mainView.findViewById(R.id.channelName);
                videosList   = mainView.findViewById(R.id.recyclerViewVideos);
            }
        }
    }

    public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.MyViewHolder> {

        ArrayList<YoutubeItem> itemsArrayList;
        int lastPosition = -1;

        public VideosAdapter(ArrayList<YoutubeItem> itemsArrayList) {
            this.itemsArrayList = itemsArrayList;
        }

        public void setArray(ArrayList<YoutubeItem> itemsArrayList){
            this.itemsArrayList = itemsArrayList;
        }
        public ArrayList<YoutubeItem> getItemsArrayList(){
            return itemsArrayList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.collections_video_list_item, parent, false);
            return new MyViewHolder(v);

        }

        @Override
        public void onViewDetachedFromWindow(MyViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Clears the fade-in when a thumbnail scrolls out of the strip so it does not resume
            // mid-way when reattached.
            holder.itemView.clearAnimation();

        }

        @Override
        public void onViewRecycled(MyViewHolder holder) {
            super.onViewRecycled(holder);
            holder.itemView.clearAnimation();
            // Glide.clear cancels any pending load into this thumbnail, so a late image cannot
            // appear in a reused holder.
            Glide.clear(holder.videoThumb);
        }

        //-----------------------------------Binding ViewHolder--------------------------------------//

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            // Called before binding data, so the fade starts on the view as it is being filled.
            setAnimation(holder.itemView,position);
            final YoutubeItem item = itemsArrayList.get(position);

            // The fragment is passed here, unlike the channel image, which passes the activity.
            YoutubeApi.loadBitmapToImageView(FragmentCollectionsStatic.this,item.thumbLink,holder.videoThumb);

            holder.videoName.setText(item.name);
            holder.videoViews.setText(item.views);
            holder.videoDuration.setText(item.duration);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The thumbnail is the shared element, matched by the literal name
                    // "videoThumb".
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                            holder.videoThumb,"videoThumb");
                    Intent intent = new Intent(getActivity(),ActivityYoutubeItem.class);
                    // The clone, not the bound item, goes into the intent extra.
                    YoutubeItem itemToSend = item.clone();
                    intent.putExtra("item",itemToSend);
                    startActivity(intent,options.toBundle());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the video list handed over by the collection row.
            return itemsArrayList.size();
        }

        // Fades in items only the first time they scroll into view
        private void setAnimation(View viewToAnimate, int position) {
            // Starting from lastPosition -1, binding positions 0, 1 and 2 fades each and leaves
            // lastPosition at 2; scrolling back to 1 then skips the fade because 1 is not greater
            // than 2.
            if (position > lastPosition) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                viewToAnimate.startAnimation(animation);
                lastPosition = position;
            }
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views are looked up once per holder so onBindViewHolder only sets text, images and
             * the click listener.
             */
            ImageView videoThumb;
            TextView videoName;
            TextView videoViews;
            TextView videoDuration;

            public MyViewHolder(View mainView) {
                super(mainView);
                videoThumb    = mainView.findViewById(R.id.videoThumb);
                videoName     = mainView.findViewById(R.id.videoName);
                videoViews    = mainView.findViewById(R.id.videoViews);
                videoDuration = mainView.findViewById(R.id.duration);

            }
        }
    }

}
