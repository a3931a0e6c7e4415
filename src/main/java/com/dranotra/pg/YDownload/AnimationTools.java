/*
 * Static helpers that load view animations from resources and start them on views, mostly pairing
 * the scale_out and scale_in animations to hide, show or swap a view's content. showView and
 * hideView pair a visibility change with one animation. The save and unsave button methods chain
 * two animations through a listener, so the tint changes only after the shrinking animation has
 * ended.
 */
package com.dranotra.pg.YDownload;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.AnimRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class AnimationTools {


    /**
     * Loads the animation resource anew on each call and starts it at once; a view holds one
     * animation at a time, so this replaces any animation already running on it.
     */
    public static void applyAnimation(Context context,View view,@AnimRes int animID){
        Animation ani = AnimationUtils.loadAnimation(context,animID);
        view.startAnimation(ani);
    }

    /**
     * Same as the three-argument form, but the listener is attached before starting, so it also
     * receives the start callback.
     */
    public static void applyAnimation(Context context, View view, @AnimRes int animID, Animation.AnimationListener aniL){
        Animation ani = AnimationUtils.loadAnimation(context,animID);
        ani.setAnimationListener(aniL);
        view.startAnimation(ani);
    }


    public static void showView(Context context, View view){
        // Visibility is set before the animation starts so that the scale-in plays on a view that
        // is being drawn.
        view.setVisibility(View.VISIBLE);
        applyAnimation(context,view,R.anim.scale_in);
    }

    public static void hideView(Context context, View view){
        applyAnimation(context,view,R.anim.scale_out);
        view.setVisibility(View.GONE);
    }

    public static void animateResChange(Context context, ImageView view, Drawable drawable){
        applyAnimation(context,view,R.anim.scale_out);
        view.setImageDrawable(drawable);
        applyAnimation(context,view,R.anim.scale_in);
    }

    public static void animateResChange(Context context, ImageView view, @DrawableRes final int drawableID){
        applyAnimation(context,view,R.anim.scale_out);
        view.setImageResource(drawableID);
        applyAnimation(context,view,R.anim.scale_in);
    }

    public static void animateSaveButton(final Context context, final ImageView view){

        // Scale-out runs first; its listener tints the icon red and starts scale_in only after
        // scale-out has finished, so the colour change happens while the icon is shrunk.
        Animation ani = AnimationUtils.loadAnimation(context,R.anim.scale_out);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setColorFilter(ContextCompat.getColor(context,android.R.color.holo_red_light));
                view.startAnimation(AnimationUtils.loadAnimation(context,R.anim.scale_in));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(ani);

    }

    public static void animateUnSaveButton(final Context context,final ImageView view){

        // Mirrors animateSaveButton, but when scale-out ends it sets a white tint instead of red.
        Animation ani = AnimationUtils.loadAnimation(context,R.anim.scale_out);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setColorFilter(ContextCompat.getColor(context,android.R.color.white));
                view.startAnimation(AnimationUtils.loadAnimation(context,R.anim.scale_in));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(ani);

    }
}
