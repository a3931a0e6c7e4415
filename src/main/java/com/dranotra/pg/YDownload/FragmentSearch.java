/*
 * Shows a search screen that first lists past queries and, once a query is submitted, shows pages
 * of video results fetched off the main thread. Submitting from the keyboard or from the
 * activity's search button resets the page to 1, clears the result adapter and starts a searchFor
 * worker. Its run fetches one page, and its handleMessage, on the main thread, either installs a
 * new YoutubeListAdapter or appends to the current one. Binding the last result row raises
 * currentPage and starts another worker, so pages chain as the user scrolls. currentSearch,
 * currentPage and adapter are the state shared by the listeners, the workers and the adapter.
 */
package com.dranotra.pg.YDownload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentSearch extends Fragment {
    //----Defaults----
    int currentPage=1;
    /**
     * Latest submitted query. Paging requests more of it, and handleMessage compares against it to
     * drop replies from older searches.
     */
    String currentSearch="";
    /**
     * Taken from the activity's layout, not the fragment's, so the host activity must contain this
     * id.
     */
    AutoCompleteTextView searchEditText;
    View loading,backgroundImage;
    RecyclerView recyclerView;
    View loadingNextPage;
    /**
     * Result adapter for the current query. Null means the next successful reply replaces the list
     * instead of appending to it.
     */
    YoutubeListAdapter adapter;
    FileManager fileManager;
    /**
     * Saved queries that the typing filter searches. The list is reread on every resume.
     */
    ArrayList<String> history;
    //----onCreate----
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_videos_layout,null);
        fileManager=new FileManager(getActivity());
        // The search field and the search button are looked up in the activity, so both listeners
        // are attached to views this fragment does not inflate.
        searchEditText = getActivity().findViewById(R.id.searchText);
        loading=mainView.findViewById(R.id.progressBar);
        backgroundImage=mainView.findViewById(R.id.backgroundSearch);
        recyclerView=mainView.findViewById(R.id.recyclerView);
        loadingNextPage=mainView.findViewById(R.id.loadingNextPage);
        // The spinner stays hidden until a search starts.
        loading.setVisibility(View.GONE);
        LinearLayoutManager layoutManager =new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Before any search, the list shows saved queries. The empty-state image appears only when
        // there are none.
        history=fileManager.readSearchHistory();
        SearchHistoryAdapter searchHistoryAdapter = new SearchHistoryAdapter(history);
        recyclerView.setAdapter(searchHistoryAdapter);
        if(history.size()==0)
         backgroundImage.setVisibility(View.VISIBLE);
        //----Search----
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a query; other editor actions fall
                // through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    // Clearing the adapter and resetting the page must happen before searchFor is
                    // created, because its constructor copies currentPage. For example, after
                    // scrolling to page 3, a new query still asks for page 1.
                    adapter=null;
                    currentPage=1;
                    HideKeyboard();
                    currentSearch=(searchEditText.getText().toString());
                    new Thread(new searchFor(currentSearch)).start();
                    loading.setVisibility(View.VISIBLE);
                }
                // Returning false leaves the action unconsumed, so the framework's default
                // handling still runs.
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               // Keeps saved queries that contain the typed text, ignoring case: typing "Cat"
               // keeps "funny cats" and "CATS". An empty field matches every entry. When nothing
               // matches, the list on screen is left as it was.
               String text = s.toString();
               ArrayList<String> newList = new ArrayList<String>();
                for(String word : history){
                    if(word.toLowerCase().contains(text.toLowerCase())){
                        newList.add(word);
                    }
                }
                if(newList.size()!=0){
                    SearchHistoryAdapter searchHistoryAdapter = new SearchHistoryAdapter(newList);
                    recyclerView.setAdapter(searchHistoryAdapter);
                }
            }
        });

        //----Start Search----
        View searchButton=getActivity().findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the keyboard path: reset the adapter and page first, then capture
                // the query and start the worker.
                adapter=null;
                currentPage=1;
                HideKeyboard();
                currentSearch=(searchEditText.getText().toString());
                new Thread(new searchFor(currentSearch)).start();
                loading.setVisibility(View.VISIBLE);
            }
        });
        return mainView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Picks up queries saved by searches since the view was made, so the filter works on the
        // new list. The history adapter already on screen keeps the list it was given.
        history=fileManager.readSearchHistory();
    }
    //----End onCreate----
    public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.SearchViewHolder>
    {
        /**
         * The list passed in is kept as is, without copying.
         */
        ArrayList<String> array;
        public SearchHistoryAdapter(ArrayList<String> strings)
        {
            array=strings;
        }
        public class SearchViewHolder extends RecyclerView.ViewHolder
        {
            TextView search;
            public SearchViewHolder(View itemView) {
                super(itemView);
                search=itemView.findViewById(R.id.searchHistoryText);
            }
        }
        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_history_list_item,parent, false);
            return new SearchViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(SearchViewHolder holder, final int position) {
            holder.search.setText(array.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Filling the field fires the text watcher's filter but does not start a
                    // search.
                    searchEditText.setText(array.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return array.size();
        }

    }
    /**
     * Shows or hides the footer spinner that marks a next-page load in progress.
     */
    public void setLoadingMore(boolean b)
    {
       if(b)
       {
        loadingNextPage.setVisibility(View.VISIBLE);
       }else
           loadingNextPage.setVisibility(View.GONE);
    }
    /**
     * Hides the soft keyboard only when some view in the activity has focus; otherwise there is no
     * window token to use.
     */
    public void HideKeyboard()
    {
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }
    /**
     * Worker and reply handler in one. The no-argument Handler constructor binds to the creating
     * thread's Looper, and every instance here is created on the main thread (from a listener or
     * from onBindViewHolder). As a result, handleMessage can touch views while run does the
     * network call on a new thread.
     */
    public class searchFor extends Handler implements Runnable
    {
        String searchQuery;
        int page;
        public searchFor(String query)
        {
            // A search is starting, so the empty-state image is hidden.
            backgroundImage.setVisibility(View.GONE);
            searchQuery=query;
            page=currentPage;
        }
        @Override
        public void handleMessage(Message msg) {
            // Each search reads the field into a new string, so a page of an earlier search, even
            // of the same words, is dropped here.
            if(searchQuery!=currentSearch)
                return;
            // arg1 == 101 marks a failed search; obj then holds the error text
            if(msg.arg1==101)
            {
                loading.setVisibility(View.GONE);
                setLoadingMore(false);
                return;
            }
            // On success, obj is the page of results posted by run.
            ArrayList<YoutubeItem> arrayList = (ArrayList<YoutubeItem>) msg.obj;
            // The first page of a query installs a fresh adapter. Later pages are added to that
            // adapter's list, and notifyDataSetChanged redraws it.
            if(adapter==null)
            {   adapter=new YoutubeListAdapter(arrayList);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                adapter.getItemsArrayList().addAll(arrayList);
                adapter.notifyDataSetChanged();
            }
            loading.setVisibility(View.GONE);
            setLoadingMore(false);
        }
        @Override
        public void run() {
            try {
                // The page is the one set when the search object was created.
                ArrayList<YoutubeItem> arrayList=YoutubeApi.getSearchResults(searchQuery,page);
                Log.e("DONE SEARCH","true");
                for (YoutubeItem i : arrayList)
                {
                    System.out.println(i.name);
                }
                Message msg=Message.obtain();
                msg.obj=arrayList;
                sendMessage(msg);
                // Only the first page records the query in history, so paging through five pages
                // saves it once. The save runs after sendMessage, so the reply may be handled
                // before the save finishes.
                if(page==1)
                {
                    fileManager.saveToSearchHistory(searchQuery);
                }
            }catch (Exception e)
            {e.printStackTrace();
                // On failure, the error text travels in obj and arg1 carries the failure mark read
                // by handleMessage.
                Message msg=Message.obtain();
                msg.arg1=101;
                msg.obj=e.getMessage();
                sendMessage(msg);
            }
        }
    }
    /**
     * Adapter for search results. It also starts the next-page load when the last row is bound,
     * and it shows and toggles each video's saved state.
     */
    public class YoutubeListAdapter extends RecyclerView.Adapter<YoutubeListAdapter.MyViewHolder>
    {
        ArrayList<YoutubeItem> itemsArrayList;
        public void setArray(ArrayList<YoutubeItem> itemsArrayList) {
            this.itemsArrayList = itemsArrayList;
        }
        public ArrayList<YoutubeItem> getItemsArrayList() {
            return itemsArrayList;
        }
        public YoutubeListAdapter(ArrayList<YoutubeItem> list)
        {
            itemsArrayList=list;
            // Starts loading the saved-items map in the background. Rows bound before it finishes
            // see an empty map.
            loadHashFile();
        }
        /**
         * Highest position that has played the fade-in; starts at -1 so row 0 animates.
         */
        int lastPosition=-1;
        /**
         * Position of the last row that triggered a page load. A new adapter per query resets it
         * to 0.
         */
        int lastLoadedPosition=0;
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.youtube_search_list_layout, parent, false);
            return new MyViewHolder(itemView);
        }
        @Override
        public void onViewDetachedFromWindow(MyViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Stops a running fade so it does not continue on a view that left the screen.
            holder.mainFrame.clearAnimation();
        }

        @Override
        public void onViewRecycled(MyViewHolder holder) {
            super.onViewRecycled(holder);
            holder.mainFrame.clearAnimation();
            // Cancels any pending thumbnail load for this image view, so a reused row does not
            // receive an earlier row's picture.
            Glide.clear(holder.bitmap);
            // Binding only switches the heart to saved, so a reused view is reset to unsaved.
            holder.addToFav.setColorFilter(getResources().getColor(android.R.color.white));
            holder.addToFav.setImageResource(R.drawable.ic_favorite_white_24dp);
        }
        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final YoutubeItem item=itemsArrayList.get(position);

            YoutubeApi.loadBitmapToImageView(FragmentSearch.this,item.thumbLink,holder.bitmap);
            setAnimation(holder.itemView,position);
            // With 20 rows, binding row 19 is past lastLoadedPosition 0, so it records 19, moves
            // currentPage from 1 to 2 and starts a worker. Binding row 19 again while scrolling
            // does nothing. After 20 more rows arrive, row 39 requests page 3.
            if(position==itemsArrayList.size()-1)
                if(position>lastLoadedPosition)
                {
                    Log.i("Loading","NEXT PAGE "+currentPage);
                    lastLoadedPosition=position;
                    // The page is increased before the search object is created, which keeps it.
                    currentPage++;
                    new Thread(new searchFor(currentSearch)).start();
                    setLoadingMore(true);
                }

            holder.duration.setText(item.getDuration());
            holder.views.setText(item.views);
            holder.fullTitle.setText(item.name);
            holder.channelName.setText(item.channelName);
            holder.postedDate.setText(item.postedDate);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getActivity(), ActivityYoutubeItem.class);
                    // A clone, not the bound item, is put into the intent.
                    YoutubeItem itemToSend=item.clone();
                    intent.putExtra("item",itemToSend);
                    // The thumbnail layout is shared with the opened activity under the transition
                    // name "videoThumb", which that activity must use too.
                    Pair<View, String> thumbPair = Pair.create(holder.itemView.findViewById(R.id.bigImageLayout), "videoThumb");
                    ActivityOptionsCompat options =ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()
                            ,thumbPair);
                    startActivity(intent,options.toBundle());
                }
            });
            holder.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(),PopupConverterActivity.class);
                    // Passes the video link as plain text to the converter screen.
                    i.putExtra(Intent.EXTRA_TEXT, item.getLink());
                    startActivity(i);
                }
            });
            holder.playInPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getActivity(),PopupYoutubePlayerService.class);
                    // Starts the popup player service with the video link.
                    intent.putExtra(Constants.POPUP_PLAYER_LINK_EXTRA,item.link);
                    getActivity().startService(intent);
                }
            });
            // Fills the heart for saved videos. The map is loaded asynchronously, so this is empty
            // until loading finishes.
            if( savedItemsHash.containsKey(item.link))
            {
                AnimationTools.animateSaveButton(getActivity(),holder.addToFav);
            }
            holder.addToFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the saved state: it animates and adds when the link is not in the
                    // map, and animates back and removes otherwise.
                    if(!savedItemsHash.containsKey(item.link))
                    {
                        AnimationTools.animateSaveButton(getActivity(), (ImageView) v);
                        YoutubeApi.addToWishList(getActivity(), item);
                    }
                    else
                    {
                        AnimationTools.animateUnSaveButton(getActivity(),(ImageView) v);
                        YoutubeApi.removeFromWishList(getActivity(), item);
                    }
                    // Reloads the map so later binds and clicks see the change once the background
                    // load completes.
                    loadHashFile();
                }
            });

            //----End on bind----
        }
        /**
         * volatile makes the map reference assigned on the loader thread visible to the main
         * thread. The whole map is replaced, never changed in place.
         */
        volatile Map<String,YoutubeItem> savedItemsHash=new HashMap<>();
        public void loadHashFile()
        {    new Thread(new Runnable() {
            @Override
            public void run() {
                savedItemsHash=YoutubeApi.getWishListHash(getActivity());
            }
        }).start();
        }

        /**
         * Caches each row's views so binding does not look them up again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder{
            View mainFrame;
            TextView duration,views,fullTitle,channelName,postedDate;
            ImageView bitmap;
            ImageView download;
            View playInPopup;
            ImageView addToFav;
            public MyViewHolder(View itemView) {
                super(itemView);
                // The row's root view, used to stop its animation on detach and on recycle.
                mainFrame=itemView;
                bitmap=itemView.findViewById(R.id.bitmapOfYoutube);
                duration=itemView.findViewById(R.id.durationOfYoutube);
                views=itemView.findViewById(R.id.viewsOfYoutube);
                fullTitle=itemView.findViewById(R.id.fullTitle);
                channelName=itemView.findViewById(R.id.channelName);
                postedDate=itemView.findViewById(R.id.postDate);
                download=itemView.findViewById(R.id.download);
                playInPopup=itemView.findViewById(R.id.playInPopup);
                addToFav=itemView.findViewById(R.id.addToFavorites);
            }
        }
        /**
         * Fades in only rows beyond any already animated, so scrolling back up does not replay the
         * fade.
         */
        private void setAnimation(View viewToAnimate, int position) {
            if (position > lastPosition) {

                Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);

                viewToAnimate.startAnimation(animation);
                lastPosition = position;
            }
            }
        @Override
        public int getItemCount() {
            return itemsArrayList.size();
        }
    }
    //----END Youtube list adapter----
}
