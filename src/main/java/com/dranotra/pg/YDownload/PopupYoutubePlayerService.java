package com.dranotra.pg.YDownload;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.AnimRes;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A started service that shows the video in a floating overlay window. It overrides
 * onStartCommand, so onHandleIntent only gets the intent that super.onStartCommand queues on the
 * missing-permission path.
 */
public class PopupYoutubePlayerService extends IntentService {

    WebView popupVideoWebView;//the WebView to play the video in
    WindowManager wm;//the window manager of the view
     /**
      * Created in onCreate on the main thread, so handleMessage runs there. GetAndPlay posts its
      * result here so that all window and player work happens on the main thread.
      */
     Handler handler;//the handler to get message from the thread
    //CustomExoPlayerView to play the links
     CustomExoPlayerView exoPlayerView;
    //the layout params of the popup window
    WindowManager.LayoutParams params;
     String youtubeLink;
     /**
      * Zero means no seek. The field is read when the message is handled, not when it is sent, so
      * a later start command overrides the value.
      */
     long positionToSet=0;
    public PopupYoutubePlayerService() {
        super("Popupvideoservice");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("on create","true");
        //the handler which receives the link from the thread
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                //play the video in the popup window
                playVideoInPopupWindow((String) msg.obj);

                // The seek comes after setUpPlayer so the position applies to the newly loaded
                // link.
                if(positionToSet!=0){
                    //set last play position
                    exoPlayerView.seekTo(positionToSet);
                }
            }
        };
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        //nothing to handle here, the work is done in onStartCommand
        Log.e("handling intent","true");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("start","true");
        // A sticky restart after the process was killed brings no intent and nothing to play, so
        // the service stops the same way as without the overlay permission.
        if(intent==null) return super.onStartCommand(intent, flags, startId);

        // Settings.canDrawOverlays exists only from API 23, so older versions skip the check.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&!Settings.canDrawOverlays(getApplicationContext())) {
            //if the user is running MarshMallow and above without the overlay permission
            //prompt the user to turn on this feature
            CustomToast.makeToast(this,"Please activate Draw Over Apps to use popup video player while using other apps",5000);

            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
            permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // super.onStartCommand queues the intent for onHandleIntent, and IntentService stops
            // itself once that intent is handled, so no window is ever built on this path.
            startActivity(permissionIntent);
            //then return the super startCommand so that the service stops
            return super.onStartCommand(intent, flags, startId);
        }

        //show a toast with the message loading popup
        CustomToast.makeToast(this,"Loading Popup Player",4000);
        //load the link from the intent and check
        String receivedYoutubeLink=intent.getStringExtra(Constants.POPUP_PLAYER_LINK_EXTRA);
        String receivedMp4Link=intent.getStringExtra(Constants.MP4_LINK_EXTRA);

        //save the received links so that if the user presses the play in app
        //button, we can show him the player
        youtubeLink=receivedYoutubeLink;

        //we'll update the position of the player to the current one
        positionToSet=intent.getLongExtra(Constants.POPUP_PLAYER_POSITION_EXTRA,0);



        // An mp4 link is played directly, and only a YouTube link needs fetching. With neither
        // extra, nothing is played.
        if(receivedMp4Link!=null){
            //if we got the mp4 link, then play it in the popup window
            Message msg=Message.obtain();
            msg.obj=receivedMp4Link;
            handler.sendMessage(msg);
        }else {
            //if we didn't get the mp4link, then we should work on the youtube link
            //load the youtube link in our thread
            if (receivedYoutubeLink != null) {
                // The fetch runs off the main thread, and the result comes back through handler.
                new Thread(new GetAndPlay(receivedYoutubeLink)).start();
            }

        }
        //keep the service running
        return START_STICKY;
    }

    /**
     * Needs wm and params to be set first. Example: a 1080x1920 display gives a 540x480 window.
     * Halves round up, so a width of 1081 gives 541.
     */
    public void setParamsSize(){
        //getting the display size
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int width = size.x;
        //set the width and height of our view, 0.5 of total width and 0.25 of total height
        int windowWidth=(int) Math.round(.5*width);
        int windowHeight=(int) Math.round(.25*height);
        //update the params
        params.height=windowHeight;
        params.width=windowWidth;
    }

    /**
     * Builds the overlay window on the first call and always returns true.
     */
    public boolean playVideoInPopupWindow(final String link){
        // On later calls the window and its listeners are kept. Only the player is released,
        // prepared again and given the new link, in that order.
        if(exoPlayerView!=null){
            //if the exo player is already running
            //first release it
            exoPlayerView.release();
            //prepare a new instance
            exoPlayerView.prepareInstance();
            //set up the player to play the link
            exoPlayerView.setUpPlayer(link,"", true,youtubeLink);
        }else{
            //if the exo player has not been initialized
            //get the window manager
            wm=(WindowManager) getSystemService(WINDOW_SERVICE);
            //set the layout param to a window which is above all
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            //set the gravity of the view to top start
            params.gravity = Gravity.TOP | Gravity.START;
            //set the parameters of the view
            setParamsSize();
            //get the layout inflater and inflate the basic xml
            final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the root's own size attributes are dropped and the
            // window size comes only from params.
            final View popupView = inflater.inflate(R.layout.popup_player_layout,null);
            //load the layout for this view
            final View viewToAnimate=popupView.findViewById(R.id.viewToAnimate);
            //get the button to go to the in app section
            View openInApp=popupView.findViewById(R.id.openInApp);
            //show the button
            openInApp.setVisibility(View.VISIBLE);
            exoPlayerView=popupView.findViewById(R.id.player);
            //since we are on popup, we dont need the full screen button
            exoPlayerView.fullScreenButton.setVisibility(View.GONE);
            //get the close button since we'll need to close the view
            View closePopup=exoPlayerView.findViewById(R.id.closePopup);
            //and show it
            closePopup.setVisibility(View.VISIBLE);
            //setup a onClick listener to do the closing routine
            closePopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //load the animation to do the closing animation
                    Animation anim=AnimationUtils.loadAnimation(PopupYoutubePlayerService.this,R.anim.scale_out);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                        // The window is removed only after scale_out ends, so the animation stays
                        // visible. The player is released before its view is dropped.
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            //when the animation is done, release the player
                            exoPlayerView.release();
                            //remove the view from the window
                            wm.removeView(popupView);
                            //stop the service
                            stopSelf();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    //start the animation
                    viewToAnimate.startAnimation(anim);
                }
            });
            //setup this button to open the video in the app in a new task
            openInApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //prepare the animation
                    Animation anim=AnimationUtils.loadAnimation(PopupYoutubePlayerService.this,R.anim.scale_out);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                        // The position is read before release(). The player's link and youtubeLink
                        // are read at click time, so both belong to the latest video.
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            //when the animation is completed
                            //start the youtube item activity
                            Intent open=new Intent(PopupYoutubePlayerService.this,ActivityYoutubeItem.class);
                            //put the last position and the youtubelink data
                            open.putExtra(Constants.LAST_POSITION_EXTRA,exoPlayerView.getCurrentPosition());
                            open.putExtra(Intent.EXTRA_TEXT,youtubeLink);
                            //also put the current link so that the player doesnt fetch the link again
                            //if its position matters
                            if(exoPlayerView.totalBuffered){
                                open.putExtra(Constants.MP4_LINK_EXTRA,exoPlayerView.mp4Uri.toString());
                            }
                            //add the flag new task
                            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            //start the activity
                            startActivity(open);
                            //release the player exoplayer
                            exoPlayerView.release();
                            //remove the view
                            wm.removeView(popupView);
                            //stop the service
                            stopSelf();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    //start the animation
                    viewToAnimate.startAnimation(anim);


                }
            });
            //add the view to the screen
            wm.addView(popupView, params);
            //and then scale it in using animation
            applyAnimation(viewToAnimate,R.anim.scale_in);
            //setup a window move listener to the exoplayer
            exoPlayerView.setOnWindowMoveListener(new CustomExoPlayerView.OnWindowMoveListener() {
                // Raw screen coordinates are used because the window moves under the finger, which
                // would shift view-relative ones. Example: window at x=100, touch down at
                // rawX=300, finger now at 350 gives x=150.
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                @Override
                public boolean onWindowMove(MotionEvent motionEvent) {
                    // Only ACTION_MOVE reports the event as consumed; DOWN and UP return false.
                    boolean done=false;
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = motionEvent.getRawX();
                            initialTouchY = motionEvent.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            done = true;
                            params.x = initialX + (int) (motionEvent.getRawX() - initialTouchX);
                            params.y = initialY + (int) (motionEvent.getRawY() - initialTouchY);
                            wm.updateViewLayout(popupView, params);
                            break;
                    }
                    return done;
                }
            });
            //set up the player to play the link that was supplied
            exoPlayerView.setUpPlayer(link,"", true,youtubeLink);
            //finally return true
        }
        return true;
    }

    public void applyAnimation(View view,@AnimRes int animId){
        //apply animation to a given view
        Animation anim=AnimationUtils.loadAnimation(this,animId);
        view.startAnimation(anim);
    }

    /**
     * Shows the embed player in popupVideoWebView, inside a fixed 500x500 pixel window. Always
     * returns true.
     */
    public boolean playVideoInPopup(String link){
        //retreive the youtube video id so that we can load the link with our code
        String[] linkParts=link.split("=");
        // The id is the text after the first '=', so "watch?v=abc" gives "abc". A link with no '='
        // throws ArrayIndexOutOfBoundsException here.
        String videoId=linkParts[1];
        String frameVideo = "<html><body id=\"player\" bgcolor=\"black\" style=\"text-align:center;margin-top:0;margin-bottom:0;padding:0;\"><iframe id=\"play\" width=\"100%\" height=\"100%\" src=\"https://www.youtube.com/embed/"+videoId+"\" frameborder=\"0\" allowfullscreen></iframe></body></html>";

        //check with the WebView is visible or not
        if(popupVideoWebView.isShown()){
            //if it is visible then simply load the video
            popupVideoWebView.loadDataWithBaseURL("http://www.youtube.com/",frameVideo, "text/html", "utf-8", "http://c.popup-history.example/");
        }else{
            //if its not then load the layout, set webviewclient and params
            popupVideoWebView.loadDataWithBaseURL("http://www.youtube.com/",frameVideo, "text/html", "utf-8", "http://c.popup-history.example/");
            // Every navigation, including redirects, is turned back into an embed page for the id
            // found in the new URL.
            popupVideoWebView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                    //if the url is redirected to another link
                    //then handle it ourselves only
                    //retreive the video id, or keep the whole url if there is none
                    String strToPlay=url;
                    // A URL without '=' throws here, and the whole URL is used instead.
                    try {
                        strToPlay=strToPlay.split("=")[1];
                    } catch (Exception e) {
                    }
                    String frame="<html><body id=\"player\" bgcolor=\"black\" style=\"text-align:center;margin-top:0;margin-bottom:0;padding:0;\"><iframe width=\"100%\" height=\"100%\" src=\"https://www.youtube.com/embed/"+strToPlay+"\" frameborder=\"0\" allowfullscreen></iframe></body></html>";
                    //load the url using our code
                    webview.loadDataWithBaseURL("http://www.youtube.com/", frame, "text/html", "utf-8", "http://c.popup-history.example/");
                    //return true to avoid loading the url using default webview
                    return true;
                }


                @Override
                public void onPageFinished(WebView webview, String url) {
                    super.onPageFinished(webview, url);
                    //fix the screen size
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // evaluateJavascript exists only from API 19. Older versions run the same
                        // script as a javascript: URL.
                        webview.evaluateJavascript("document.getElementById(\"player\").style.height='100%';", null);
                    } else {
                        webview.loadUrl("javascript:document.getElementById(\"player\").style.height='100%';", null);
                    }
                    //simulate a touch event at center so that
                    //it starts playing itself
                    MotionEvent event;
                    // A down and an up event make one full tap.
                    event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, webview.getWidth()/2, webview.getHeight()/2, 0.5f, 5f, 0, 1.0f, 1.0f, 0, 0);
                    webview.dispatchTouchEvent(event);
                    event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, webview.getWidth()/2, webview.getHeight()/2, 0.5f, 5f, 0, 1.0f, 1.0f, 0, 0);
                    webview.dispatchTouchEvent(event);
                }
            });
            WebSettings webSettings = popupVideoWebView.getSettings();
            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
            // JavaScript is needed both for the embed player and for the height script in
            // onPageFinished.
            webSettings.setJavaScriptEnabled(true);
            params=new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_PHONE,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
            params.gravity= Gravity.TOP | Gravity.START;
            // A fixed pixel size, unlike the display fraction used by setParamsSize.
            params.height=500;
            params.width=500;
            wm=(WindowManager) this.getSystemService(WINDOW_SERVICE);
            wm.addView(popupVideoWebView,params);
            // Drags are read from exoPlayerView but move popupVideoWebView's window.
            exoPlayerView.setOnWindowMoveListener(new CustomExoPlayerView.OnWindowMoveListener() {
                private int initialX,initialY;
                private float initialTouchX,initialTouchY;
                @Override
                public boolean onWindowMove(MotionEvent motionEvent) {
                    boolean done=false;
                    switch (motionEvent.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            initialX=params.x;
                            initialY=params.y;
                            initialTouchX= motionEvent.getRawX();
                            initialTouchY= motionEvent.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            done=true;
                            params.x=initialX+(int)(motionEvent.getRawX()-initialTouchX);
                            params.y=initialY+(int)(motionEvent.getRawY()-initialTouchY);
                            wm.updateViewLayout(popupVideoWebView,params);
                            break;

                    }
                    return done;
                }
            });

        }
        return true;
    }

    /**
     * Fetches the mp4 link off the main thread and hands it to handler. On any exception nothing
     * is sent, so no popup appears for that request. Its youtubeLink field shadows the service
     * field and is fixed at construction.
     */
    public class GetAndPlay implements Runnable{
        //the youtube link to fetch the mp4 link for
        String youtubeLink;
        public GetAndPlay(String link){
            //simply instantiate the variables
            youtubeLink=link;
        }
        @Override
        public void run() {
            try{
                //fetch the mp4 link
                String mp4link=YoutubeMP4Extractor.getMp4Url(PopupYoutubePlayerService.this,youtubeLink);
                //send it to the handler to play the video
                Message msg=Message.obtain();
                msg.obj=mp4link;
                handler.sendMessage(msg);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
