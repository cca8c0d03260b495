// Stand-in for Unity's UnityPlayer, the host that calls HackManager. Unity is not here: this keeps
// only the members the code uses, and writes each message to the Android log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
