// Stand-in for the Nielsen app SDK (com.nielsen.app.sdk, not served): what AppSdk and
// NielsenEventTracker share. An instance is valid only when its config has an "appid"; it keeps the
// state that the calls set and answers its ids, opt-out URL and status and disabled state from what
// it was given.
package com.nielsen.app.sdk;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

public abstract class Meter {
    /**
     * Fixed text, not a Nielsen SDK version.
     */
    static final String METER_VERSION = "stand-in 1.0";
    /** The debug level that setDebug was given. */
    static char debug;

    private final String appid;
    private final String nielsenId;
    /** Set only from the opt-out page, which this app never opens. */
    private boolean optedOut;
    /** What the calls set, by name, in the order first set. */
    private final Map<String, Object> state = new LinkedHashMap<>();

    Meter(Context context, JSONObject config) {
        appid = config.optString("appid", null);
        nielsenId = id(context.getPackageName() + "/" + appid);
    }

    private static String id(String of) {
        return UUID.nameUUIDFromBytes(of.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public Map<String, Object> getState() {
        return state;
    }

    void set(String name, Object value) {
        state.put(name, value);
    }

    public boolean isValid() {
        return appid != null;
    }

    public void close() {
        set("closed", true);
    }

    /**
     * Only recorded: later calls still change state, unlike Nielsen's SDK, which stops measuring.
     */
    public void appDisableApi(boolean disabled) {
        set("disabled", disabled);
    }

    public boolean getAppDisable() {
        return Boolean.TRUE.equals(state.get("disabled"));
    }

    public String userOptOutURLString() {
        return "https://optout.example/?appid=" + appid + "&id=" + nielsenId;
    }

    public boolean getOptOutStatus() {
        return optedOut;
    }

    public String getNielsenId() {
        return nielsenId;
    }

    public String getDemographicId() {
        return id("demographic/" + nielsenId);
    }

    public void suspend() {
        set("suspended", true);
    }

    public void appInBackground(Context context) {
        set("background", true);
    }

    public void appInForeground(Context context) {
        set("background", false);
    }
}
