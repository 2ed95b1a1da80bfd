/*
 * Stand-in for the Unity engine's UnityPlayer, which a Unity build brings. It only writes each
 * message that the plugin sends to the game into Android's log, so a run can read what the game's
 * object would have received.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    // Every message goes under this one tag, as "object.method(message)".
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + "(" + message + ")");
    }

}
