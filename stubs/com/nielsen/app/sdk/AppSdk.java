// Stand-in for the Nielsen app SDK's AppSdk (com.nielsen.app.sdk, not served): a meter instance
// (see Meter) that keeps the playback state that the calls set.
package com.nielsen.app.sdk;

import android.content.Context;
import org.json.JSONObject;

public class AppSdk extends Meter {
    /**
     * Notifier ignored; Nielsen's SDK reports its events there.
     */
    public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
        super(context, config);
    }

    public static String getMeterVersion() {
        return METER_VERSION;
    }

    public static void setDebug(char level) {
        debug = level;
    }

    public void play(JSONObject channel) {
        set("channel", channel);
        set("playing", true);
    }

    public void loadMetadata(JSONObject metadata) {
        set("metadata", metadata);
    }

    public void sendID3(String id3) {
        set("id3", id3);
    }

    public void setPlayheadPosition(long position) {
        set("playhead", position);
    }

    public void updateOTT(JSONObject ott) {
        set("ott", ott);
    }

    public void stop() {
        set("playing", false);
    }

    public void end() {
        set("playing", false);
        set("ended", true);
    }

    public void staticEnd() {
        set("staticEnded", true);
    }
}
