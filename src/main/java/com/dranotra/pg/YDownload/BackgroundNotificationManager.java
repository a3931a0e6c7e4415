/*
 * Builds and refreshes one media notification for ActivityYoutubeItem's player, using a custom
 * layout whose play/pause button sends a broadcast. createNotificationPlaying must run before
 * updateNotificationPlay, because it creates the builder and RemoteViews that the update reuses.
 * Every post uses the same notification ID, so each post replaces the previous one, and
 * clearNotifications removes it.
 */
package com.dranotra.pg.YDownload;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

public class BackgroundNotificationManager {

    ActivityYoutubeItem context;
    NotificationManagerCompat notificationManager;
    /**
     * Set by createNotificationPlaying and reused by updateNotificationPlay; null until the first
     * call.
     */
    NotificationCompat.Builder notificationBuilder;
    RemoteViews notificationView;
    Notification notification;

    public BackgroundNotificationManager(ActivityYoutubeItem context){
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);
    }

    public void createNotificationPlaying(String title){

        // CLEAR_TOP together with SINGLE_TOP returns to an existing ActivityYoutubeItem instead of
        // stacking a new instance on top of it.
        Intent openActivity = new Intent(context,ActivityYoutubeItem.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_CANCEL_CURRENT cancels any earlier pending intent matching this request code and
        // intent before creating the new one.
        PendingIntent pendingIntent = PendingIntent.getActivity
                (context,0,openActivity,PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(context).
                setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(title)
                .setVibrate(null)
                .setSound(null)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(context.getResources().getColor(R.color.colorPrimary));

        notificationView = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification);

        notificationView.setTextViewText(R.id.name,title);

        // click handlers
        Intent toggleIntent = new Intent("MEDIA_RECIEVER_FILTER").putExtra(Constants.MEDIA_CONTROLLER,
                Constants.TOGGLE_PLAY);//Create Pending Intents.
        // The broadcast carries MEDIA_CONTROLLER=TOGGLE_PLAY with the action
        // MEDIA_RECIEVER_FILTER; only receivers registered for that action get it.
        PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent, 0);
        notificationView.setOnClickPendingIntent(R.id.play_pause, togglePendingIntent);

        //Show notification.
        notificationBuilder.setCustomContentView(notificationView);

        notification = notificationBuilder.build();
        notificationManager.notify(Constants.BACKGROUND_PLAYER_NOTIFICATION_ID,notification);

    }

    public void updateNotificationPlay(){

        // Reads the player's live state, so call this after each play or pause to keep the icon
        // and the ongoing flag in step.
        CustomExoPlayerView player = context.player;
        // While playing, the notification is ongoing and shows a pause icon; once paused, it is no
        // longer ongoing, so the user can swipe it away.
        if(player.isPlaying()){
            notificationBuilder.setOngoing(true);
            notificationView.setImageViewResource(R.id.play_pause,android.R.drawable.ic_media_pause);
        }else{
            notificationBuilder.setOngoing(false);
            notificationView.setImageViewResource(R.id.play_pause,android.R.drawable.ic_media_play);
        }

        // Rebuilding from the same builder and view and posting under the same ID replaces the
        // notification already shown.
        notification = notificationBuilder.build();
        notificationManager.notify(Constants.BACKGROUND_PLAYER_NOTIFICATION_ID,notification);

    }

    public void clearNotifications(){
        notificationManager.cancel(Constants.BACKGROUND_PLAYER_NOTIFICATION_ID);
    }

    /**
     * Unwraps ContextWrapper layers recursively until it finds an Activity; returns null for a
     * null context or when the chain reaches a context that is neither an Activity nor a wrapper.
     */
    public static Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }
}
