package com.talrolio.android.nil.x86.lib;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenShotLibs {

	 /**
	  * The msec value goes straight to getFrameAtTime; each call overwrites the same PNG file.
	  */
	 public void videoFrame(String uri,long msec){
		  MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		  try{
		   retriever.setDataSource(uri);
		   Bitmap bitmap = retriever.getFrameAtTime(msec);
			File saveFile = new File("/sdcard/moboplayer_screen_shot.png" );  
            try {  
                FileOutputStream fos = new FileOutputStream(saveFile);  
                // bitmap is null when no frame can be extracted; the empty catch then swallows the
                // error and no file is written.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);  
                fos.flush();
                fos.close();  
            } catch (Exception e) {  
            }
		  }catch(final IllegalArgumentException ex){
		   ex.printStackTrace();
		  }catch(final RuntimeException ex){
		   ex.printStackTrace();
		  }finally{
		   try{
		    retriever.release();
		   }catch(final Exception ex){
		    //Ignore failures while cleaning up.
		   }
		  }
		 }
}
