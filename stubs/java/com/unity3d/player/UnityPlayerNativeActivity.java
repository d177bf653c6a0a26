// Stand-in for Unity's engine class com.unity3d.player.UnityPlayerNativeActivity, for building and testing here.
package com.unity3d.player;

import android.app.Activity;

/**
 * The activity a Unity game runs in.
 */
public class UnityPlayerNativeActivity extends Activity {
}
