/*
 * Opens a chooser to share a JPEG file together with a text. The result comes back to the activity
 * under result_code_share_to.
 */
package com.talrolio.android.recommend.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talrolio.android.nil.x86.R;

import java.io.File;

public class MoboShareTo {
	public static int result_code_share_to = 22222;
	Activity mActivity = null;
	public MoboShareTo( Activity activity) {
		mActivity = activity;
	}
	
	public void sharedTo (String picPath, String name, String text) {
		Intent intent=new Intent(Intent.ACTION_SEND);  
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picPath)));
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.share_to));
		// Concatenating with "" turns a null text into the string "null".
		intent.putExtra(Intent.EXTRA_TEXT, ""+text);
		// The chooser title is the given name followed by a space.
		mActivity.startActivityForResult(Intent.createChooser(intent, name+" "), result_code_share_to);
		
		
	}
}
