// Stand-in for the Unity engine's UnityPlayer: the engine is a host that is not rebuilt here.
// UnitySendMessage logs what the activity sends to the game, so that it can be read.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
