/*
 * Stand-in for the analytics library's Tracker, which no registry serves here. It keeps every hit
 * it is sent in a list instead of sending it.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> mHits = Collections.synchronizedList(new ArrayList<>());

    public void send(Map<String, String> params) {
        mHits.add(new HashMap<>(params));
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
