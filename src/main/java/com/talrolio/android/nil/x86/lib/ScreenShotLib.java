package com.talrolio.android.nil.x86.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Runs a one-shot capture on its own thread: opens the camera, grabs the latest preview frame,
 * writes it as a JPEG and releases the camera, in that order.
 */
public class ScreenShotLib extends Thread implements Camera.PreviewCallback {
	Handler mHandler = null;
	SurfaceView mSurfaceView = null;
	SurfaceHolder mSurfaceHolder = null;
	int orientation = 0;

	public ScreenShotLib(Handler mHandler, SurfaceView mSurfaceView, int orientation) {
		super();
		this.mHandler = mHandler;
		this.mSurfaceView = mSurfaceView;
		mSurfaceHolder = this.mSurfaceView.getHolder();
		this.orientation = orientation;
	}

	private Camera mCamera = null;

	private void init() {
		// Camera.open() returns null when the device has no back-facing camera, so the next line
		// would throw and run() would end without a capture.
		mCamera = Camera.open();
		mCamera.setPreviewCallback(this);
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (Exception e) {
			e.printStackTrace();
			mCamera.release();
			mCamera = null;
		}
	}

	private void setParameter() {
		Camera.Parameters parameters = mCamera.getParameters();
		// NV21 must match the format passed to YuvImage in screenShot(), or the frame bytes are
		// misread.
		parameters.setPreviewFormat(ImageFormat.NV21);

		List<Camera.Size> size_preview = parameters.getSupportedPreviewSizes();
		// Takes the first supported size in the list; which size that is depends on the device.
		parameters.setPreviewSize(size_preview.get(0).width,
				size_preview.get(0).height);

		List<Camera.Size> size_picture = parameters.getSupportedPictureSizes();
		parameters.setPictureSize(size_picture.get(0).width,
				size_picture.get(0).height);

		mCamera.setParameters(parameters);
		mCamera.startPreview();
	}

	byte[] datas = null;
	Bitmap mBitmap = null;

	@Override
	public synchronized void onPreviewFrame(byte[] data, Camera camera) {
		// Keeps only the most recent frame; the field stays null until the first preview frame
		// arrives.
		datas = data;
		notifyAll();
	}

	private void screenShot() {
	      //获取当前预览尺寸
	      Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
		try {
			// Waits up to a second for the first frame after startPreview; if none arrives, datas
			// is null, the exception is caught, and mBitmap stays null.
			synchronized (this) {
				if (datas == null) {
					wait(1000);
				}
			}
			YuvImage image = new YuvImage(datas, ImageFormat.NV21,
					previewSize.width, previewSize.height, null);
			if(image!=null){
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 90, stream);
				mBitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
				stream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void save() {
		File saveFile = new File("sdcard" + File.separator+"moboplayer_screen_shot.jpg");  
        try {  
            FileOutputStream fos = new FileOutputStream(saveFile);  
            // Throws NullPointerException when screenShot() produced no bitmap; run() catches it.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);  
            fos.close();  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        } 
	}

	private void release() {
		// The callback is cleared before stopping so no frame is delivered to a released camera.
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	@Override
	public void run() {
		try {
			init();
			setParameter();
			screenShot();
			save();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCamera != null) {
				release();
			}
		}
	}
	
}
