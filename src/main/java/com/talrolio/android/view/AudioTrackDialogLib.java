/*
 * Shows a dialog in which the user picks one audio track of a media item and turns software audio
 * decoding on or off, then reports both choices to the caller. showDialog builds all views anew on
 * each call and wires three listeners that write into selectIndex and isSoftDecoder. The OK button
 * passes those two fields to the caller's DecodeChangedListener, while Cancel only closes the
 * dialog.
 */
package com.talrolio.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.library.MediaLibrary;

public class AudioTrackDialogLib {
	Dialog audioDialog = null;
	RadioGroup radioGroup = null;
	CheckBox decodeBySoft=null;
	Button ok,cancel = null;
	
	MediaLibrary.MediaItem mMediaItem = null;
	
	public interface DecodeChangedListener{
		public void onOk(int selectIndex,boolean isSoftDecoder);
	}
	DecodeChangedListener mDecodeChangedListener = null;
	/**
	 * Holds the id of the checked radio button, which equals the track index because each button's
	 * id is set to its loop index; it keeps its previous value, 0 on a fresh instance, when no
	 * track group is built.
	 */
	int selectIndex = 0;
	boolean isSoftDecoder = false;
	
	View.OnClickListener mOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Both buttons close the dialog, but only OK reports the choices, and nothing is
			// reported when no listener was given.
			audioDialog.cancel();
			if(v == ok){
				if(mDecodeChangedListener != null){
					mDecodeChangedListener.onOk(selectIndex,isSoftDecoder);
				}
					
			}
		}
		
	};
	RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			selectIndex = checkedId;
		}
		
	};
	CompoundButton.OnCheckedChangeListener mCheckedChangedListener = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			isSoftDecoder = isChecked;
		}
		
	};
	
	public void showDialog(MediaLibrary.MediaItem item,Context con,DecodeChangedListener listener,boolean isSelect){
		mDecodeChangedListener = listener;
		audioDialog = new Dialog(con);
		audioDialog.setCanceledOnTouchOutside(true);
		audioDialog.setTitle(con.getString(R.string.decode_audio_dialog_title));
		LinearLayout twoLayout = new LinearLayout(con);
		twoLayout.setPadding(10, 10, 10, 10);
		twoLayout.setOrientation(LinearLayout.VERTICAL);
		
		decodeBySoft = new CheckBox(con);
		ok = new Button(con);
		cancel = new Button(con);
		
		ok.setText(con.getString(R.string.ok));
		cancel.setText(con.getString(R.string.cancel));
		ok.setOnClickListener(mOnClickListener);
		cancel.setOnClickListener(mOnClickListener);
		decodeBySoft.setOnCheckedChangeListener(mCheckedChangedListener);
		
		// The check listener is attached before the initial state is set, so a true isSelect is
		// recorded in isSoftDecoder.
		decodeBySoft.setChecked(isSelect);
		// The track list appears only when the item exists and its selected index is inside the
		// list, e.g. 3 tracks with index 2 shows three buttons, while index 3 shows only the
		// checkbox and buttons.
		if(item != null && item.audioInfoList.size() > item.soundTrackSelectedIndex ){
			radioGroup = new RadioGroup(con);
			radioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
			
			for(int i = 0;i < item.audioInfoList.size();i++){
				RadioButton tempButton = new RadioButton(con);
				tempButton.setId(i);
				tempButton.setText(item.audioInfoList.get(i).sampleRate);
				if(i == item.soundTrackSelectedIndex)
					tempButton.setChecked(true);
				radioGroup.addView(tempButton);
			}
			twoLayout.addView(radioGroup);
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Equal weights on both buttons split the row width between OK and Cancel.
		params.weight = 1;
		LinearLayout butLayout = new LinearLayout(con);
		butLayout.setPadding(5, 10, 5, 10);
		butLayout.setOrientation(LinearLayout.HORIZONTAL);
		butLayout.addView(ok,params);
		butLayout.addView(cancel,params);
		decodeBySoft.setText(con.getResources().getString(R.string.decode_audio_by_soft));
		
		twoLayout.addView(decodeBySoft);
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		twoLayout.addView(butLayout,params1);
		audioDialog.setContentView(twoLayout);
		audioDialog.show();
	}

}
