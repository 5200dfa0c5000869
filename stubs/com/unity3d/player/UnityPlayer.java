// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine is not rebuilt here):
// UnitySendMessage prints each message and keeps it, in the order sent, as {gameObject, method, message}.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

	public static final List<String[]> sentMessages = new ArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Unity hands the message to the named GameObject's method; this stub only prints it and
		// keeps it.
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
		synchronized (sentMessages) {
			sentMessages.add(new String[] {gameObject, method, message});
		}
	}
}
