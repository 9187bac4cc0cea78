/*
 * Exposes SharedPreferences reads to JavaScript through a React Native module whose name is the
 * same as its own preferences file. The deeplink fetch and clear methods both use the
 * "weatherAlertNotificationKey" entry of the "MyPrefs" file, opened through the Firebase app
 * context, so a fetch after a clear resolves null. The default-preferences lookup reads the app's
 * default SharedPreferences instead.
 */
package com.almera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

import io.invertase.firebase.app.ReactNativeFirebaseApp;

@SuppressWarnings("unused")
public class NativeStorageModule extends ReactContextBaseJavaModule {
  private final static String PREFERENCES_NAME = "NativeStorage";
  private final SharedPreferences sharedPreferences;

  public NativeStorageModule(ReactApplicationContext reactContext) {
    super(reactContext);
    sharedPreferences = reactContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  @Override
  public String getName() {
    return PREFERENCES_NAME;
  }

    @ReactMethod
    public void fetchStoredDeeplink(Promise promise) {
        Context context = ReactNativeFirebaseApp.getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Resolves null when no value has been stored under the key.
        String storedDeeplink = sharedPreferences.getString("weatherAlertNotificationKey", null);
        promise.resolve(storedDeeplink);
    }

    @ReactMethod
    public void clearStoredDeeplink() {
      Context context = ReactNativeFirebaseApp.getApplicationContext();
      SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.remove("weatherAlertNotificationKey");
      // apply writes in the background and this method takes no promise, so JavaScript gets no
      // confirmation of the removal.
      editor.apply();
    }

  @ReactMethod
  public void getDefaultPreferences(ReadableArray keys, Promise promise) {
    SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());

    WritableArray preferences = Arguments.createArray();

    // Result order follows the key order, and a missing key gives null at its index: for keys [a,
    // b] with only b stored, the result is [null, valueOfB].
    for (int i = 0; i < keys.size(); i++) {
      String value = defaultPreferences.getString(keys.getString(i), null);
      preferences.pushString(value);
    }

    promise.resolve(preferences);
  }
}
