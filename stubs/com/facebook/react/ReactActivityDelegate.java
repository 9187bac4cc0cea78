// Stand-in for React Native's ReactActivityDelegate: starts the application's React host.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    protected void onCreate() {
        ((ReactApplication) activity.getApplication()).getReactNativeHost().start(activity);
    }
}
