package com.dranotra.pg.YDownload;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rows for search results. Holders are reused, so any state set while binding must be reset on
 * recycle.
 */
public class YoutubeListAdapter extends RecyclerView.Adapter<YoutubeListAdapter.MyViewHolder> {
    Activity context;
    ArrayList<YoutubeItem> itemsArrayList;
    /**
     * Starts at -1 so position 0 animates. After that only positions past the highest one shown
     * fade in, so scrolling back doesn't replay the animation.
     */
    int lastPosition=-1;
    //we maintain a map of items saved to use in the wishlist, so that if the item is saved in the wishlist,
    //we shall show the saved state of the button, this map is loaded on the background thread, so the
    //map may not carry the available data yet
    volatile Map<String,YoutubeItem> savedItemsHash=new HashMap<>();


    public YoutubeListAdapter(Activity context,ArrayList<YoutubeItem> itemsArrayList) {
        this.itemsArrayList=itemsArrayList;
        this.context = context;
        loadHashFile();
    }

    /**
     * Doesn't notify the adapter, so the caller must call a notify method for rows to change.
     */
    public void setArray(ArrayList<YoutubeItem> items){
        this.itemsArrayList=items;
    }

    public ArrayList<YoutubeItem> getItemsArrayList() {
        return itemsArrayList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View mainView= LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_search_list_layout, parent, false);
        return new MyViewHolder(mainView);
    }

    @Override
    public void onViewDetachedFromWindow(MyViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        //clear all the animations from the view
        holder.mainFrame.clearAnimation();
    }

    @Override
    public void onViewRecycled(MyViewHolder holder) {
        super.onViewRecycled(holder);
        //clear all the animations from the view
        holder.mainFrame.clearAnimation();
        // Binding only ever switches the icon to saved. A recycled holder must be reset to unsaved
        // here, or it would keep the previous row's state.
        holder.addToFav.setColorFilter(context.getResources().getColor(android.R.color.white));
        holder.addToFav.setImageResource(R.drawable.ic_favorite_white_24dp);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        setAnimation(holder.itemView,position);
        final YoutubeItem item=itemsArrayList.get(position);
        //load the thumbnail into the image view
        YoutubeApi.loadBitmapToImageView(context,item.thumbLink,holder.bitmap);

        //show the data
        holder.duration.setText(item.getDuration());
        holder.views.setText(item.views);
        holder.fullTitle.setText(item.name);
        holder.channelName.setText(item.channelName);
        holder.postedDate.setText(item.postedDate);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //if this is sposnored, generate a count click
                if(item.isSponsored){
                    YoutubeApi.generateSponsoredClick(item.countLink);
                }
                //send the intent to open the youtube item activity
                Intent intent=new Intent(context,ActivityYoutubeItem.class);
                YoutubeItem itemToSend=item.clone();
                intent.putExtra("item",itemToSend);
                // The target activity needs a view with the transition name videoThumb for the
                // shared-element animation.
                Pair<View,String> pair=Pair.create(holder.itemView.findViewById(R.id.bigImageLayout),"videoThumb");
                ActivityOptionsCompat options=ActivityOptionsCompat.makeSceneTransitionAnimation(context,pair);
                context.startActivity(intent,options.toBundle());
            }
        });

        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //load the pop up converter on click of the download button
                    Intent i=new Intent(context,PopupConverterActivity.class);
                    i.putExtra(android.content.Intent.EXTRA_TEXT,item.getLink());
                    context.startActivity(i);
            }
        });

        holder.playInPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //start the player service here and inflate the youtube link
                Intent playerService=new Intent(context,PopupYoutubePlayerService.class);
                // Only popuplink is set, so the service fetches the mp4 link itself.
                playerService.putExtra(Constants.POPUP_PLAYER_LINK_EXTRA,item.link);
                context.startService(playerService);
            }
        });
        //if the hash contains the link, then show the button as saved
        if(savedItemsHash.containsKey(item.link)){
            AnimationTools.animateSaveButton(context,holder.addToFav);
        }

        holder.addToFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the map as it is at click time, which may not reflect the last toggle until
                // the reload finishes.
                if(!savedItemsHash.containsKey(item.link)){
                    //if the link is not there in the favorites then add it
                    AnimationTools.animateSaveButton(context,(ImageView) view);
                    YoutubeApi.addToWishList(context,item);
                }else{
                    AnimationTools.animateUnSaveButton(context,(ImageView) view);
                    YoutubeApi.removeFromWishList(context,item);
                }
                //reload the hash so that the favorites status is shown properly
                loadHashFile();
            }
        });
    }

    public void loadHashFile(){
        //re load the hash file on the background thread with the favorite items
        //so that if the favorites change, then the icon updates properly
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The map is replaced whole rather than edited, so readers never see it
                // half-built. Rows already bound aren't refreshed when it arrives.
                savedItemsHash=YoutubeApi.getWishListHash(context);
            }
        }).start();
    }

    private void setAnimation(View viewToAnimate, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return itemsArrayList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        //the view
        View mainFrame,playInPopup;
        //the thumbnail of the item
        ImageView bitmap,addToFav,download;
        //duration of the youtube item, views and the full title
        TextView duration,views,fullTitle,channelName,postedDate;


        public MyViewHolder(View mainView) {
            super(mainView);
            //load the layout
            mainFrame = mainView;
            bitmap = mainView.findViewById(R.id.bitmapOfYoutube);
            duration=mainView.findViewById(R.id.durationOfYoutube);
            views=mainView.findViewById(R.id.viewsOfYoutube);
            fullTitle=mainView.findViewById(R.id.fullTitle);
            channelName=mainView.findViewById(R.id.channelName);
            postedDate=mainView.findViewById(R.id.postDate);
            download=mainView.findViewById(R.id.download);
            playInPopup=mainView.findViewById(R.id.playInPopup);
            addToFav=mainView.findViewById(R.id.addToFavorites);
        }
    }
}
