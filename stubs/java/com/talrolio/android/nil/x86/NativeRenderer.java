// Stand-in for the native GL renderer NativeGLSurfaceView installs, whose drawing lived in native
// code that is not rebuilt; nothing starts that view, so this renderer draws nothing.
package com.talrolio.android.nil.x86;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLSurfaceView;

public class NativeRenderer implements GLSurfaceView.Renderer {
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
	}

	public void exitApp() {
	}
}
