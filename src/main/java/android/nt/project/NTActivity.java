/*
 * Extends the Unity player activity in two ways. When the class loads, it appends markers to the
 * process-wide http.agent property. It also forwards the outcome of permission request 0 to the
 * Unity object UniAndroidPermission as an OnPermit or NotPermit message.
 */
package android.nt.project;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class NTActivity extends UnityPlayerActivity {
    static {
        // Appends the app's markers to the default HTTP user agent.
        try {
            String base = System.getProperty("http.agent");
            if (base == null) base = "Dalvik";
            System.setProperty("http.agent",
                base + " BlazingOnline/31 BlazingSrvMsg/1 BlazingPanels/1");
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 0)
            return;

        // Only the first permission decides, and an empty result array counts as a refusal.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            UnityPlayer.UnitySendMessage("UniAndroidPermission", "OnPermit", "");
        else
            UnityPlayer.UnitySendMessage("UniAndroidPermission", "NotPermit", "");
    }
}
