/*
 * Draws a SurfaceView into a PNG under Global.rootPath/screenshot and opens a share chooser for
 * it. The constructor creates the folder and fixes a per-instance path from the movie name and the
 * creation time. screenShot renders, writes and then shares only if the file exists. The context
 * must be an Activity, because it is cast to one for sharing.
 */
package com.talrolio.android.nil.x86.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 进行视频截图和截图后分享的类
 */
public class ScreenShotAndShare {
	Context context = null;
	String movieName=null;
	SurfaceHolder holder;
	SurfaceView surfaceView;
	String imagePath=null;
	FileOutputStream fos=null;
	public ScreenShotAndShare(Context con,SurfaceView surfaceView,String movieName){
		context = con;
		this.surfaceView=surfaceView;
		this.movieName=movieName;
		imagePath = Global.rootPath+File.separator+"screenshot";
		File file=new File(imagePath);
		if(!file.exists()){
			file.mkdirs();
		}
		// For example, movie "clip" gives ".../screenshot/clip_<millis>.png"; every later
		// screenShot call reuses this path.
		imagePath+=File.separator+movieName+"_"+System.currentTimeMillis()+".png";
	}
	public void screenShot(int width,int height) {
		Bitmap bitmap = null;
		File file = new File(imagePath);
		if(surfaceView != null){
			// RGB_565 stores 16 bits per pixel and no alpha.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			surfaceView.draw(canvas);
		}
		try {
			fos = new FileOutputStream(file);
			// Write errors, including a null bitmap when there is no view, are ignored; sharing
			// depends only on whether the file exists.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {

		}
		if(file.exists()){
			sharedTo(imagePath,(Activity)context);
		}
	}
	
	private void sharedTo(String imagePath,Activity mActivity){
		Intent share_intent = new Intent(Intent.ACTION_SEND);
		share_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		share_intent.setType("image/jpeg");
		
		// The chooser title is the activity title followed by the share_to string.
		mActivity.startActivity(Intent.createChooser(share_intent,mActivity.getTitle() + " " + mActivity.getString(R.string.share_to)));
	}
}
