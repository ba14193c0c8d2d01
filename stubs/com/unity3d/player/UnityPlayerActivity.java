/*
 * Stand-in for the Unity engine's UnityPlayerActivity, which cannot be had here: an Activity that,
 * as the engine does, makes itself UnityPlayer.currentActivity when it is created.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        UnityPlayer.currentActivity = this;
    }
}
