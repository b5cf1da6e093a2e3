/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerActivity, the game's main activity that the
 * Unity engine supplies in a game: here a plain Activity with no player view. Left out of the jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
