/*
 * Shows a toast with a custom layout for about the given number of milliseconds, re-showing it
 * every 100 ms from a CountDownTimer and cancelling it when the timer finishes.
 */
package com.dranotra.pg.YDownload;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast {

    public static void makeToast(Context context, String msg, long duration){

        final Toast toast = new Toast(context);

        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customToastroot = inflater.inflate(R.layout.toast_layout, null);
        TextView text = customToastroot.findViewById(R.id.text);
        text.setText(msg);


        toast.setView(customToastroot);
        toast.setDuration(Toast.LENGTH_SHORT);

        // Example: a duration of 3000 ticks about every 100 ms for 3 s, and each show() keeps the
        // same toast up; onFinish then cancels it, so the message lasts about 3 s instead of
        // LENGTH_SHORT.
        CountDownTimer toastCountDown = new CountDownTimer(duration, 100){

            @Override
            public void onTick(long l) {
                toast.show();
            }

            @Override
            public void onFinish() {
                toast.cancel();

            }
        };
        toastCountDown.start();
    }
}
