/*
 * Stand-in for the Unity engine's UnityPlayer, which cannot be had here. It holds only what the app
 * calls: the current activity, and UnitySendMessage, which logs the object, method and message so
 * that a run can read what was sent.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(\"" + message + "\")");
    }
}
