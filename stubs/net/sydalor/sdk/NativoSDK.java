// Stand-in for the native-ad SDK's entry point: an ad service, not rebuilt. It only holds the
// context that it was initialized with.
package net.sydalor.sdk;

import android.content.Context;

public class NativoSDK {
    private static Context context;

    public static void init(Context context) {
        NativoSDK.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
