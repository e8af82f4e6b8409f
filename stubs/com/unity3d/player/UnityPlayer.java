package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, the host engine that loads these plug-ins and is not here.
 * It holds the game's activity and only logs (tag "Unity") each message that would reach a Unity object.
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
