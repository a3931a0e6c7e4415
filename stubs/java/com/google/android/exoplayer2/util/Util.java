package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

// Stand-in for ExoPlayer r2.0's Util: the user agent string and the default buffer size per track type.
public final class Util {
    private static final int SEGMENT = 64 * 1024;

    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.0.0";
    }

    // Track types: 0 default (muxed), 1 audio, 2 video, 3 text, 4 metadata.
    public static int getDefaultBufferSize(int trackType) {
        switch (trackType) {
            case 0:
                return (200 + 54 + 2) * SEGMENT;
            case 1:
                return 54 * SEGMENT;
            case 2:
                return 200 * SEGMENT;
            case 3:
            case 4:
                return 2 * SEGMENT;
            default:
                throw new IllegalStateException("Unknown track type " + trackType);
        }
    }
}
