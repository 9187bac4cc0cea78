// Stand-in for the Nielsen app SDK's IAppNotifier (com.nielsen.app.sdk, not served): the listener
// that a meter instance is given.
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int code, String description);
}
