/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine supplies in a game.
 * Only the member that the plug-ins call: each message is written to android.util.Log under the tag
 * "UnityPlayer" as "<object>.<method> <message>", so that it can be observed. Left out of the jar.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // This stub only logs the message. Unity would call the named method on the named game
        // object.
        Log.i(TAG, gameObject + "." + methodName + " " + message);
    }
}
