// Stand-in for Unity's player, on the test and example classpath only: the game's engine is not
// rebuilt. It holds the game's activity and records each message that the SDK sends the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** "gameObject.method(parameter)" for each message sent, in order. */
    public static final List<String> messages = new ArrayList<>();

    /**
     * This only records the message, unlike Unity, which calls the method on the named GameObject.
     */
    public static synchronized void UnitySendMessage(String gameObject, String method, String parameter) {
        messages.add(gameObject + "." + method + "(" + parameter + ")");
    }
}
