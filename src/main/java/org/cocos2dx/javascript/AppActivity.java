package org.cocos2dx.javascript;

import android.app.Activity;

/**
 * Stand-in for the game engine's game screen, where the engine runs the game. The engine is not
 * part of this project; this plain screen only lets PermissionActivity hand on to it.
 */
public class AppActivity extends Activity {
}
