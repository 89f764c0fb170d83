/*
 * Stand-in for the cocos2d-x engine's GL view (the engine is not part of this code). It starts no
 * GL thread, so queueEvent runs each event at once on the calling thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		// no GL thread is started: nothing renders
	}

	@Override
	public void queueEvent(Runnable r) {
		r.run();
	}
}
