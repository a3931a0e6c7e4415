package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

// Stand-in for Google Analytics' HitBuilders: the screen-view hit, as the parameter map Tracker.send takes.
public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
