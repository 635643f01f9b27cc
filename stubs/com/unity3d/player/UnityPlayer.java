// Stand-in for Unity's UnityPlayer: UnitySendMessage would deliver to a GameObject of the game's
// scene; here it logs the object, method and message under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", "UnitySendMessage\t" + gameObject + "\t" + method + "\t" + message);
	}
}
