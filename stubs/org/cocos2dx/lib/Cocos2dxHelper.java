/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper (the engine is not part of this code):
 * init has nothing to set up.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
	public static void init(final Activity activity, final Activity listener) {
	}
}
