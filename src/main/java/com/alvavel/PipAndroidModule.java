/*
 * React Native module that puts the current activity into picture-in-picture with three buttons
 * (fullscreen, play/pause and sound on/off) and reports mode changes to JavaScript. enterPipMode
 * checks the app-op permission and stores the sound and video flags in static fields. On its first
 * call it also registers a broadcast receiver and builds the parameters with the actions; later
 * calls reuse that builder and only change the aspect ratio. Each button sends a broadcast
 * carrying a request code, and the receiver toggles the static flags and writes the matching word
 * to GlobalVars.videoAction, or relaunches the activity for fullscreen. The static pipModeChanged
 * emits PIP_MODE_CHANGE through the emitter cached in initialize, so that method must have run
 * first.
 */
package com.alvavel;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Rational;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;

@ReactModule(name = PipAndroidModule.NAME)
public class PipAndroidModule extends ReactContextBaseJavaModule {
    /**
     * The name JavaScript uses to find this module; both the annotation and getName return it.
     */
    public static final String NAME = "PipAndroid";
    /**
     * One action string shared by all three pending intents and the receiver's filter; the
     * "requestCode" extra tells the buttons apart.
     */
    public static final String BROADCAST_ACTION = "PIP_MODE_ACTION";
    public static final String PIP_MODE_CHANGE = "PIP_MODE_CHANGE";
    /**
     * Each code is used twice: as the "requestCode" extra and as the PendingIntent request code.
     * The second use keeps the three pending intents distinct, because PendingIntent matching
     * ignores extras and the intents differ only there.
     */
    private static final int REQUEST_CODE_PLAYPAUSE = 1;
    private static final int REQUEST_CODE_SOUNDONOFF = 2;
    private static final int REQUEST_CODE_FULLSCREEN = 3;
    ReactApplicationContext reactApplicationContext;
    private BroadcastReceiver receiver;
    /**
     * These are static so the static pipModeChanged and the receiver's toggles share them. They
     * are seeded from JavaScript on each enterPipMode call.
     */
    private static boolean soundPlaying = true;
    private static boolean videoPlaying = true;
    /**
     * Set to true only by the fullscreen button and reset to false by each enterPipMode, so the
     * callback reports whether the user left picture-in-picture through that button.
     */
    private static boolean forceFullscreen = false;
    /**
     * Replaced on every enterPipMode call, so only the most recent JavaScript callback hears about
     * leaving picture-in-picture.
     */
    private static Callback callbackFullscreen = null;
    /**
     * Filled once, when the builder is first created; later calls do not add to it.
     */
    private ArrayList<RemoteAction> actions = new ArrayList<>();
    
    private static DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
    /**
     * A null value marks the first enterPipMode call. That call registers the receiver and adds
     * the actions, so both happen at most once per module instance.
     */
    private PictureInPictureParams.Builder pip_Builder = null;

    public PipAndroidModule(ReactApplicationContext reactContext) {
        super(reactContext);
        Log.d("PIP", "Got the context");
        this.reactApplicationContext = reactContext;
    }
    /**
     * Clears the pending action word and tells JavaScript the new mode. Only when leaving
     * picture-in-picture does it schedule the state report to the stored fullscreen callback.
     */
    public static void pipModeChanged(Boolean isInPictureInPictureMode) {

        GlobalVars.videoAction = "";
        eventEmitter.emit(PipAndroidModule.PIP_MODE_CHANGE, isInPictureInPictureMode);
        
        if (!isInPictureInPictureMode) {
            try {
                // The no-argument Handler posts to the calling thread's looper. If that thread has
                // none, the constructor throws and the empty catch drops the report.
                final Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callbackFullscreen != null) {
                            // Builds JSON by concatenation. For example, sound true, video false
                            // and fullscreen true gives { "soundPlaying": true , "videoPlaying":
                            // false , "forceFullscreen": true }.
                            String str = "{ ";
                            str += "\"soundPlaying\": " + soundPlaying + " , ";
                            str += "\"videoPlaying\": " + videoPlaying + " , ";
                            str += "\"forceFullscreen\": " + forceFullscreen;
                            str += " }";
                            callbackFullscreen.invoke(str);
                        }
                    }
                }, 100);

            } catch (Exception e) {

            }
        }
    }

    /**
     * Reads the picture-in-picture app op for this app's uid and package. Only MODE_ALLOWED
     * counts; ignored, errored or default modes return false.
     */
    private boolean hasPermission() {
        // The op exists from API 26; below it picture-in-picture is not supported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        AppOpsManager appOpsManager = (AppOpsManager) getReactApplicationContext().getSystemService(
                Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow("android:picture_in_picture", android.os.Process.myUid(),
                getReactApplicationContext().getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Wraps an immutable broadcast PendingIntent tagged with the play/pause code in a RemoteAction
     * with its icon. Below API 26 it returns null.
     */
    private RemoteAction createPlayPauseAction() {
        RemoteAction action = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(PipAndroidModule.BROADCAST_ACTION);
            intent.putExtra("requestCode", REQUEST_CODE_PLAYPAUSE);

            PendingIntent pi = PendingIntent.getBroadcast(getReactApplicationContext().getCurrentActivity(), REQUEST_CODE_PLAYPAUSE, intent, PendingIntent.FLAG_IMMUTABLE);
            Icon icon = Icon.createWithResource(getReactApplicationContext().getCurrentActivity(),
                    R.drawable.play_pause);

            action = new RemoteAction(icon, "Play", "Fullscreen", pi);
        }

        return action;
    }

    /**
     * Same construction as the play/pause action, but tagged with the sound code and its own icon.
     */
    private RemoteAction createSoundOnOffAction() {
        RemoteAction action = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(PipAndroidModule.BROADCAST_ACTION);
            intent.putExtra("requestCode", REQUEST_CODE_SOUNDONOFF);

            PendingIntent pi = PendingIntent.getBroadcast(getReactApplicationContext().getCurrentActivity(), REQUEST_CODE_SOUNDONOFF, intent, PendingIntent.FLAG_IMMUTABLE);
            Icon icon = Icon.createWithResource(getReactApplicationContext().getCurrentActivity(),
                    R.drawable.sound_on_off);

            action = new RemoteAction(icon, "Play", "Fullscreen", pi);
        }

        return action;
    }

    /**
     * Same construction, tagged with the fullscreen code. Its receiver branch relaunches the
     * activity instead of toggling a flag.
     */
    private RemoteAction createFullscreenAction() {
        RemoteAction action = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(PipAndroidModule.BROADCAST_ACTION);
            intent.putExtra("requestCode", REQUEST_CODE_FULLSCREEN);

            PendingIntent pi = PendingIntent.getBroadcast(getReactApplicationContext().getCurrentActivity(), REQUEST_CODE_FULLSCREEN, intent, PendingIntent.FLAG_IMMUTABLE); 
            Icon icon = Icon.createWithResource(getReactApplicationContext().getCurrentActivity(),
                    R.drawable.full_screen);

            action = new RemoteAction(icon, "Fullscreen", "Fullscreen", pi);
        }

        return action;
    }

    private void goBackToActivity() {
        try {
            // The flag is set before the relaunch, so it stays true even if the relaunch throws
            // and is swallowed.
            forceFullscreen = true;
            Intent newIntent = new Intent(reactApplicationContext, reactApplicationContext.getCurrentActivity().getClass());
            // Starting an activity from the application context rather than an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactApplicationContext.startActivity(newIntent);
        } catch (Exception e) {

        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void initialize(){
        super.initialize();
        // Caches the JavaScript event emitter in a static field for both pipModeChanged and
        // resetPipMode.
        eventEmitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    @ReactMethod
    public void enterPipMode(int width, int height, boolean _soundPlaying, boolean _videoPlaying, Callback _callbackFullscreen, Callback callback) {
        // Without the app op, the plain callback is invoked with no arguments and nothing else
        // happens. Elsewhere in the shown code that callback is never invoked.
        Boolean hasPermission = this.hasPermission();
        if (!hasPermission) {
            callback.invoke();
            return;
        }

        soundPlaying = _soundPlaying;
        videoPlaying = _videoPlaying;
        // Each session starts as not forced to fullscreen, so an earlier fullscreen tap does not
        // carry over.
        forceFullscreen = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Non-positive sizes fall back to 380 by 214. For example, a call with 0 and 0 gets
            // the ratio 380/214.
            if (width <= 0) {
                width = 380;
            }

            if (height <= 0) {
                height = 214;
            }

            Rational pip_Ratio = new Rational(width, height);
            if (pip_Builder == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(PipAndroidModule.BROADCAST_ACTION);

                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The default of -1 matches no case, so a broadcast without the extra
                        // changes nothing.
                        int requestCode = intent.getIntExtra("requestCode", -1);
                        switch (requestCode) {
                            case REQUEST_CODE_SOUNDONOFF:
                            // Each tap flips the flag and records the new state. If sound is
                            // playing, a tap stores "soundOff" and sets soundPlaying to false; the
                            // next tap stores "soundOn".
                            if (!soundPlaying) {
                                GlobalVars.videoAction = "soundOn";
                                soundPlaying = true;
                            } else {
                                GlobalVars.videoAction = "soundOff";
                                soundPlaying = false;
                            }

                            break;
                            case REQUEST_CODE_PLAYPAUSE:
                            if (!videoPlaying) {
                                GlobalVars.videoAction = "play";
                                videoPlaying = true;
                            } else {
                                GlobalVars.videoAction = "pause";
                                videoPlaying = false;
                            }
                            break;
                            case REQUEST_CODE_FULLSCREEN:
                                goBackToActivity();
                            break;
                            }
                        }
                    };

                    // From API 33 the receiver is registered as not exported, so broadcasts from
                    // other apps do not reach it; older versions use the two-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        reactApplicationContext.getCurrentActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        reactApplicationContext.getCurrentActivity().registerReceiver(receiver, filter);
                    }

                // The list order here is the order passed to setActions: fullscreen, play/pause,
                // then sound.
                actions.add(createFullscreenAction());
                actions.add(createPlayPauseAction());
                actions.add(createSoundOnOffAction());

                pip_Builder = new PictureInPictureParams.Builder();
                // The result of build() is unused here. The builder keeps the actions and is built
                // again below with the aspect ratio.
                pip_Builder.setActions(actions).build();
            }

            callbackFullscreen = _callbackFullscreen;
            // Every call sets the current ratio on the shared builder before entering
            // picture-in-picture.
            this.reactApplicationContext.getCurrentActivity().enterPictureInPictureMode(pip_Builder.setAspectRatio(pip_Ratio).build());
        }
    }

    @ReactMethod
    public void resetPipMode() {
        // Emits true no matter what mode the activity is actually in.
        eventEmitter.emit(PipAndroidModule.PIP_MODE_CHANGE, true);
    }
}
