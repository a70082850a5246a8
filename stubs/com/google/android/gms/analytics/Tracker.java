// Stand-in for Google Play services analytics (not available here): hits are kept in memory and sent nowhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<String, String>(hit);
        if (screenName != null) recorded.put("screen", screenName);
        hits.add(recorded);
    }
}
