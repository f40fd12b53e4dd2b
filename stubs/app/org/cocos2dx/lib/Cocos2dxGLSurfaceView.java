/*
 * Stand-in for the Cocos2d-x engine's view. There is no GL thread here: queueEvent posts the
 * runnable to the main looper, where the native game's stand-in records it.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public void queueEvent(Runnable r) {
		// Runs on the main thread here, while GLSurfaceView runs it on its GL thread.
		mainHandler.post(r);
	}
}
