/*
 * Shows a list of recommended videos in a RecyclerView with pull-to-refresh. GetTrending fetches
 * the list on a new thread and, being a Handler created on the main thread, posts it back to
 * handleMessage, which installs a new adapter and stops the spinner and the refresh indicator. A
 * fetch starts once when the view is created and again on every pull-to-refresh.
 */
package com.dranotra.pg.YDownload;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentRecommended extends Fragment {
    RecyclerView recommendedList;
    View loading;
    ArrayList<YoutubeItem> dataList;
    SwipeRefreshLayout swipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_recommended, null, false);
        swipeRefreshLayout = mainView.findViewById(R.id.swipeRefreshLayout);
        loading = (mainView.findViewById(R.id.progressBar));
        recommendedList = mainView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recommendedList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recommendedList.getContext(), layoutManager.getOrientation());
        Drawable drawable = getActivity().getResources().getDrawable(R.drawable.white_seperator);
        dividerItemDecoration.setDrawable(drawable);
        recommendedList.addItemDecoration(dividerItemDecoration);
        new Thread(new GetTrending()).start();

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Every pull starts a separate fetch with its own handler; if they overlap, each
                // one replaces the adapter when it finishes.
                new Thread(new GetTrending()).start();
            }
        });

        return mainView;
    }

    public class GetTrending extends Handler implements Runnable {
        @Override
        public void handleMessage(Message msg) {
            // arg1 101 marks a failed fetch; obj then holds the error text
            if (msg.arg1 == 101) {
                loading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
            // Any other arg1, 0 by default from Message.obtain, counts as success, and the list
            // replaces the old adapter whole.
            ArrayList<YoutubeItem> arrayList = (ArrayList<YoutubeItem>) msg.obj;
            YoutubeListAdapter adapter = new YoutubeListAdapter(getActivity(), arrayList);
            recommendedList.setAdapter(adapter);
            loading.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);

        }

        @Override
        public void run() {
            try {
                ArrayList<YoutubeItem> arrayList = YoutubeApi.getRecommended();
                Message msg = Message.obtain();
                msg.obj = arrayList;
                sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = Message.obtain();
                // On failure the old list stays on screen, because handleMessage only stops the
                // indicators for this code.
                msg.arg1 = 101;
                msg.obj = e.getMessage();
                sendMessage(msg);
            }
        }
    }

}
