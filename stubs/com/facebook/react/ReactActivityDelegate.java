// Stand-in for React Native's ReactActivityDelegate: starts the application's React host.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
    private final Activity activity;

    /**
     * mainComponentName is dropped here; React Native's delegate keeps it to start that component.
     */
    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
    }

    protected void onCreate() {
        ((ReactApplication) activity.getApplication()).getReactNativeHost().start(activity);
    }
}
