// Stand-in for the Unity engine's UnityPlayer, which the game that loads this plug-in provides.
// Only the member that the plug-in reads is here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
