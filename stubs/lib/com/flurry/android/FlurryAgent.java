// Stand-in for Flurry analytics' FlurryAgent (not served): records the names of the logged events in loggedEvents.
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
    public static final List<String> loggedEvents = new ArrayList<String>();

    public static void logEvent(String eventName) {
        loggedEvents.add(eventName);
    }
}
