// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, for building and testing here.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records what the plug-in sends to the Unity engine.
 */
public class UnityPlayer {
    /** The activity the game runs in. */
    public static Activity currentActivity;

    /** Every message sent so far: {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    /**
     * Records the message and prints it as one line.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] { gameObject, method, message });
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
