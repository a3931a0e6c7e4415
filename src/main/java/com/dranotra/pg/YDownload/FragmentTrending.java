/*
 * Shows a list of trending videos, fetched once each time the view is created. onCreateView sets
 * up the list with a white divider and starts a GetTrending worker on a new thread. The worker's
 * run fetches the list and posts it to itself, and handleMessage, on the main thread, installs the
 * adapter and hides the spinner.
 */
package com.dranotra.pg.YDownload;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class FragmentTrending extends Fragment {
    View loading;
    RecyclerView trendingList;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's own initial spinner visibility stays until a reply arrives.
        View mainView = inflater.inflate(R.layout.fragment_videos_layout,null,false);
        loading=mainView.findViewById(R.id.progressBar);
        trendingList=mainView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        trendingList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(trendingList.getContext(),
                layoutManager.getOrientation());
        Drawable separatorDrawable = getActivity().getResources().getDrawable(R.drawable.white_seperator);
        dividerItemDecoration.setDrawable(separatorDrawable);
        trendingList.addItemDecoration(dividerItemDecoration);
        // The fetch starts again every time the view is recreated.
        new Thread(new GetTrending()).start();
        return mainView;
    }
    /**
     * Created in onCreateView on the main thread, so its Handler is bound to the main Looper and
     * handleMessage may touch views.
     */
    public class GetTrending extends Handler implements Runnable
    {
        @Override
        public void handleMessage(Message msg) {
            // arg1 == 101 marks a failed request; obj then holds the error text
            if(msg.arg1==101)
            {
                loading.setVisibility(View.GONE);
                return;
            }
            ArrayList<YoutubeItem> arrayList = (ArrayList<YoutubeItem>) msg.obj;
            // Each successful reply builds a new adapter from the activity and the fetched list.
            YoutubeListAdapter adapter=new YoutubeListAdapter(getActivity(),arrayList);
            trendingList.setAdapter(adapter);
            loading.setVisibility(View.GONE);
        }
        @Override
        public void run() {
            try {
                ArrayList<YoutubeItem> arrayList= YoutubeApi.getTrending();
                Message msg=Message.obtain();
                msg.obj=arrayList;
                sendMessage(msg);
            }catch (Exception e)
            {e.printStackTrace();
                // The failure mark in arg1 tells handleMessage not to read obj as a list.
                Message msg=Message.obtain();
                msg.arg1=101;
                msg.obj=e.getMessage();
                sendMessage(msg);
            }
        }
    }
    public static class GetImageThread extends Handler implements Runnable{
        ImageView image;
        @Override
        public void handleMessage(Message msg) {
           super.handleMessage(msg);
        }
        @Override
        public void run() {

        }
    }
}
