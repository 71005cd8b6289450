// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine can't be had here).
// It holds the current activity and logs each message that the plug-ins send to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
