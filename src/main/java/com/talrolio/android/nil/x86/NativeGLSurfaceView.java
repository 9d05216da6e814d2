/*
 * A GLSurfaceView whose two constructors both install a new NativeRenderer, so drawing runs on the
 * view's render thread. exitApp forwards to that renderer, and input reaches native code through
 * two static JNI methods.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class NativeGLSurfaceView extends GLSurfaceView {
  NativeRenderer mRenderer;

  /**
   * GLSurfaceView accepts setRenderer only once per view; each constructor calls this method
   * exactly once.
   */
  void selfInit(Context context) {
    mRenderer = new NativeRenderer();
    this.setRenderer(mRenderer);
  }

  public NativeGLSurfaceView(Activity context) {
    super(context);
    selfInit(context);
  }
  
  private void init(){
    }  
  public NativeGLSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    selfInit(context);
  }

  public void exitApp() {
    mRenderer.exitApp();
  }

  public static native void nativeKey(int direction, int action);

  public static native void nativeMouse(int x, int y, int kind);
}
