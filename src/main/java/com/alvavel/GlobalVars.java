/*
 * Application subclass holding one shared static string for the latest picture-in-picture video
 * action.
 */
package com.alvavel;

import android.app.Application;

public class GlobalVars extends Application {
    public static String videoAction = "";
}
