// Stand-in for the Unity engine's UnityPlayerActivity: the engine is a host that is not rebuilt
// here. It is a plain Activity, so that the plug-in activity can run.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
