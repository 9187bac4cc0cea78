// Stand-in for the Nielsen app SDK's NielsenEventTracker (com.nielsen.app.sdk, not served): a meter
// instance (see Meter) that keeps the events it is given to track.
package com.nielsen.app.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class NielsenEventTracker extends Meter {
    private final List<JSONObject> events = new ArrayList<>();

    public NielsenEventTracker(Context context, JSONObject config, IAppNotifier notifier) {
        super(context, config);
        set("events", events);
    }

    public static String getMeterVersion() {
        return METER_VERSION;
    }

    public static void setDebug(char level) {
        debug = level;
    }

    /**
     * Kept only; nothing is sent to Nielsen.
     */
    public void trackEvent(JSONObject event) {
        events.add(event);
    }
}
