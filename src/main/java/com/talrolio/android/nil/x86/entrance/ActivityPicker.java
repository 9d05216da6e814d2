/*
 * Runs a window sized to 90% of the display where the user chooses a background. Three 0–255
 * sliders build an RGB colour, one gallery picks a background image and another picks a preset
 * colour. Each change is written straight into the shared Global fields and announced with a
 * "PLAY_NEXT_ACTION" broadcast carrying requestCode, so receivers can redraw live. OK persists the
 * choice through Setting and copies backgroundColor into tempBgColor. Cancel, close and back call
 * cancelSetting, which puts backgroundColor back from tempBgColor, and every button click ends the
 * activity.
 */
package com.talrolio.android.nil.x86.entrance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.Setting;
import com.talrolio.android.view.BackgroundAdapter;

public class ActivityPicker extends Activity {

	/**
	 * Sent as the "requestCode" extra on every broadcast from this screen so receivers can tell
	 * where it came from.
	 */
	public static final int requestCode = 9579;

	Gallery gallery_shade, gallery_default_color;
	EditText result_color, result_red, result_green, result_blue;
	ImageView result_color_img_view;
	MarqueeText but_ok, but_cancel, but_default;
	ImageView color_close;
	SeekBar seek_bar_red, seek_bar_green, seek_bar_blue;
	/**
	 * Last slider values read by setColor, each 0 to 255, which OK stores as the channel settings.
	 */
	int progressRed;int progressGreen;int progressBlue;
	String progressRedStr;String progressGreenStr;String progressBlueStr;
	BackgroundAdapter adapter = null;
	AdapterDefaultColor mAdapterDefaultColor = null;
	CheckBox randomCheckBox=null;
	/**
	 * Holds "#rrggbb" after setColor; the slider listener parses it into backgroundColor.
	 */
	String hexColor = null;
	int defaultColorIndex = 0;
	int shadeIndex = 0;
	AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		// the first selection of each gallery comes from the initial setSelection
		int shadeSelectIndex = 0;
		int colorSelectIndex = 0;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			if (parent == gallery_shade) {
				shadeIndex = position;
				if (MainActivity.imageBgs != null){
					Global.currentBitmapDrawable = MainActivity.imageBgs[position];
				}
				adapter.setSelected(position);
				// With post-increment, the first call sees 0 and skips the broadcast, and later
				// calls send it. The image drawable and the highlight are still updated on that
				// first call.
				if(shadeSelectIndex++>0){
					sendBroadCast();
				}
			} else if (gallery_default_color == parent) {
				defaultColorIndex = position;
				mAdapterDefaultColor.setSelect(defaultColorIndex);
				int color = Color.parseColor(colorArray[position]);
				// In the colour branch, Global.backgroundColor is also left alone on the first
				// call, so opening the screen does not replace the current colour with the preset.
				if(colorSelectIndex++>0){
					sendBroadCast();
					Global.backgroundColor = color;
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.color_ensure:
				// Stores the gallery indexes and channel values, then saves the colour as "#" plus
				// Integer.toHexString of the whole int, which includes alpha. For example, the
				// opaque colour 0x0a00ff saves as "#ff0a00ff". Copying it into tempBgColor makes
				// this the colour that later cancels return to.
				Setting.saveSetting(ActivityPicker.this, "default_color_index",defaultColorIndex);
				Setting.saveSetting(ActivityPicker.this, "progressRed", progressRed);
				Setting.saveSetting(ActivityPicker.this, "progressGreen", progressGreen);
				Setting.saveSetting(ActivityPicker.this, "progressBlue", progressBlue);
				Global.bgImgIndex = shadeIndex;
				if (MainActivity.imageBgs != null){
					Global.currentBitmapDrawable = MainActivity.imageBgs[shadeIndex];
				}
				Setting.saveSetting(ActivityPicker.this, "background_keys_setting",
						"#" + Integer.toHexString(Global.backgroundColor));
				Setting.saveSetting(ActivityPicker.this, "setting_background_index",Global.bgImgIndex);
				Global.tempBgColor = Global.backgroundColor;
				sendBroadCast();
				break;
			case R.id.color_cancel:
        		cancelSetting();
				break;
			case R.id.color_default:
				// Both colour fields take the same constant, so cancelSetting, which copies
				// tempBgColor into backgroundColor, keeps it. cancelSetting also resets the
				// drawable from bgImgIndex, which is now 0.
				Global.tempBgColor = -9999231;
				Global.backgroundColor = -9999231;
				Global.bgImgIndex = 0;
				if (MainActivity.imageBgs != null){
					Global.currentBitmapDrawable = MainActivity.imageBgs[shadeIndex];
				}
				Setting.saveSetting(ActivityPicker.this, "background_keys_setting","#" + Integer.toHexString(Global.tempBgColor));
				Setting.saveSetting(ActivityPicker.this, "setting_background_index", 0);
				cancelSetting();
				// Must follow cancelSetting, which rewrites the stored preset index with its old
				// value; saving 0 afterwards makes the reset stick.
				Setting.saveSetting(ActivityPicker.this,"default_color_index", 0);
				break;
			case R.id.color_close:
				cancelSetting();
				break;
				
			}
			// Runs for every clicked view, including any id not listed above.
			finish();
		}
	};
	SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener=new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// The unpadded hex written here is replaced at once by setColor's two-digit text.
			if(seekBar==seek_bar_red){
				result_red.setText(Integer.toHexString(seek_bar_red.getProgress()));
			}else if(seekBar==seek_bar_green){
				result_green.setText(Integer.toHexString(seek_bar_green.getProgress()));
			}else if(seekBar==seek_bar_blue){
				result_blue.setText(Integer.toHexString(seek_bar_blue.getProgress()));
			}
			setColor();
			// hexColor has no alpha digits, so the parsed colour is fully opaque.
			Global.backgroundColor = Color.parseColor(hexColor);
			sendBroadCast();
		}
	};
	/**
	 * Index 0 is the eight-digit form with alpha 00, meaning fully transparent. getView draws an
	 * image over that tile instead of a selection border.
	 */
	private String[] colorArray = { "#00000000", "#FFAF2B", "#FF82AD",
			"#440053", "#7C6D00", "#497D00", "#00746E", "#040020", "#081500" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.layout_color_picker);
		WindowManager gm = getWindowManager();
		Display d = gm.getDefaultDisplay();
		android.view.WindowManager.LayoutParams layout = getWindow()
				.getAttributes();
		// Both orientations use the same 90% size; for example, a 1080×1920 display gives a
		// 972×1728 window.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layout.height = (int) (d.getHeight() * 0.9);
			layout.width = (int) (d.getWidth() * 0.9);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			layout.height = (int) (d.getHeight() * 0.9);
			layout.width = (int) (d.getWidth() * 0.9);
		}
		initViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WindowManager gm = getWindowManager();
		Display d = gm.getDefaultDisplay();
		android.view.WindowManager.LayoutParams layout = getWindow()
				.getAttributes();
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layout.height = (int) (d.getHeight() * 0.9);
			layout.width = (int) (d.getWidth() * 0.9);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			layout.height = (int) (d.getHeight() * 0.9);
			layout.width = (int) (d.getWidth() * 0.9);
		}
		// Here the changed attributes are pushed back to the window explicitly.
		getWindow().setAttributes(layout);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Restores the colour before the default back-key handling runs.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			cancelSetting();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Receivers are notified again whenever the screen stops, however it was left.
		sendBroadCast();
	}
	

	void initViews() {
		gallery_shade = (Gallery) this.findViewById(R.id.color_shade_grid);
		gallery_default_color = (Gallery) this.findViewById(R.id.color_default_gallery);

		result_color = (EditText) this.findViewById(R.id.color_result_edit_text);
		result_red = (EditText) this.findViewById(R.id.color_result_red);
		result_green = (EditText) this.findViewById(R.id.color_result_green);
		result_blue = (EditText) this.findViewById(R.id.color_result_blue);
		result_color_img_view = (ImageView) this
				.findViewById(R.id.color_result_image_view);

		but_ok = (MarqueeText) this.findViewById(R.id.color_ensure);
		but_cancel = (MarqueeText) this.findViewById(R.id.color_cancel);
		but_default = (MarqueeText) this.findViewById(R.id.color_default);
		color_close =(ImageView)this.findViewById(R.id.color_close);

		seek_bar_red = (SeekBar) this.findViewById(R.id.color_red);
		seek_bar_green = (SeekBar) this.findViewById(R.id.color_green);
		seek_bar_blue = (SeekBar) this.findViewById(R.id.color_blue);
		
		randomCheckBox=(CheckBox)this.findViewById(R.id.randombgcolor);

		but_ok.setOnClickListener(mOnClickListener);
		but_cancel.setOnClickListener(mOnClickListener);
		but_default.setOnClickListener(mOnClickListener);
		color_close.setOnClickListener(mOnClickListener);
		
		randomCheckBox.setChecked(Global.bgColorRandom);
		randomCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Global.bgColorRandom=isChecked;
				Setting.saveSetting(ActivityPicker.this,"bg_color_random", isChecked);
			}
		});

		result_color.clearFocus();
		result_red.clearFocus();
		result_green.clearFocus();
		result_blue.clearFocus();
		result_color.setFocusable(false);
		result_red.setFocusable(false);
		result_green.setFocusable(false);
		result_blue.setFocusable(false);
		result_color.setFocusable(true);
		result_red.setFocusable(true);
		result_green.setFocusable(true);
		result_blue.setFocusable(true);

		seek_bar_red.setMax(255);
		seek_bar_green.setMax(255);
		seek_bar_blue.setMax(255);
		try {
			// Each stored value is turned into text and parsed. If any one parse fails, all three
			// channels fall back to 255.
			progressRed=Integer.parseInt(Setting.getByKey("progressRed", 255)+"");
			progressGreen=Integer.parseInt(Setting.getByKey("progressGreen", 255)+"");
			progressBlue=Integer.parseInt(Setting.getByKey("progressBlue", 255)+"");
		} catch (Exception e) {
			progressRed=255;
			progressGreen=255;
			progressBlue=255;
		}
		seek_bar_red.setProgress(progressRed);
		seek_bar_green.setProgress(progressGreen);
		seek_bar_blue.setProgress(progressBlue);
		// Listeners are attached only after the restored progress is set, so restoring does not
		// fire onProgressChanged, change backgroundColor or broadcast.
		seek_bar_red.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		seek_bar_green.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		seek_bar_blue.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

		// Builds the preview from the restored sliders; backgroundColor stays until a slider moves.
		setColor();

		adapter = new BackgroundAdapter(this);
		gallery_shade.setAdapter(adapter);
		gallery_shade.setSpacing(20);
		gallery_shade.setOnItemSelectedListener(mOnItemSelectedListener);
		// Selecting the saved image fires the item listener, which treats this as its first
		// selection.
		gallery_shade.setSelection(Global.bgImgIndex);

		try {
			defaultColorIndex=Integer.parseInt(Setting.getByKey("default_color_index", 0)+"");
		} catch (Exception e) {
			defaultColorIndex=0;
		}
		mAdapterDefaultColor = new AdapterDefaultColor(this);
		gallery_default_color.setSpacing(20);
		gallery_default_color.setAdapter(mAdapterDefaultColor);
		gallery_default_color.setOnItemSelectedListener(mOnItemSelectedListener);
		gallery_default_color.setSelection(defaultColorIndex);
	}
	 /**
	  * Builds "#RRGGBB" from the three sliders, zero-padding each channel to two hex digits. For
	  * example, 10, 0, 255 gives "#0a00ff". The result becomes the preview.
	  */
	 void setColor(){
		 progressRed = seek_bar_red.getProgress();
		 progressGreen = seek_bar_green.getProgress();
		 progressBlue = seek_bar_blue.getProgress();

		 progressRedStr = Integer.toHexString(progressRed);
		 progressGreenStr = Integer.toHexString(progressGreen);
		 progressBlueStr = Integer.toHexString(progressBlue);
		 
		 if(progressRedStr.length()<2){
			 progressRedStr = "0"+progressRedStr;
		 }
		 if(progressGreenStr.length()<2){
			 progressGreenStr = "0"+progressGreenStr;
		 }
		 if(progressBlueStr.length()<2){
			 progressBlueStr = "0"+progressBlueStr;
		 }

		 result_red.setText(progressRedStr);
		 result_green.setText(progressGreenStr);
		 result_blue.setText(progressBlueStr);

		 hexColor = progressRedStr
		 + progressGreenStr + progressBlueStr;
		 if (hexColor != null) {
			 result_color.setText(hexColor);
			 // A parse failure is swallowed and leaves the preview unchanged. Because the sliders
			 // are capped at 255, the padded text is always six hex digits.
			 try {
				 hexColor = "#" + hexColor;
				 result_color_img_view.setBackgroundColor(Color.parseColor(hexColor));
			 } catch (Exception e) {
			 }
		 }
		 
	 }
	 void sendBroadCast(){
		 Intent intent = new Intent();
			intent.setAction("PLAY_NEXT_ACTION");
			intent.putExtra("requestCode", requestCode);
			sendBroadcast(intent);
	 }
	 /**
	  * Reverts to the committed state. It re-reads the stored preset index and saves it back,
	  * restores the drawable from Global.bgImgIndex rather than the gallery's shadeIndex, and
	  * restores the colour from tempBgColor. It then broadcasts so receivers show the reverted
	  * values.
	  */
	 void cancelSetting(){
			try {
				defaultColorIndex=Integer.parseInt(Setting.getByKey("default_color_index", 0)+"");
			} catch (Exception e) {
				defaultColorIndex=0;
			}
			Setting.saveSetting(ActivityPicker.this, "default_color_index", defaultColorIndex);
			if (MainActivity.imageBgs != null){
				Global.currentBitmapDrawable = MainActivity.imageBgs[Global.bgImgIndex];
			}
			Global.backgroundColor = Global.tempBgColor;
			sendBroadCast();
	 }
	class AdapterDefaultColor extends BaseAdapter {

		/**
		 * Stays -1 until setSelect is called, so no tile is highlighted at first.
		 */
		int selectIndex = -1;
		LayoutInflater inflater = null;

		public AdapterDefaultColor(Context con) {
			inflater = LayoutInflater.from(con);
		}

		/**
		 * Redraws only when the index actually changes.
		 */
		public void setSelect(int index) {
			if (index != selectIndex) {
				selectIndex = index;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return colorArray.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each tile is a new frame filled with its preset colour and overlaid with a border
			// image that marks whether it is selected.
			String colorText = colorArray[position];
			int color = Color.parseColor(colorText);
			FrameLayout layout = new FrameLayout(ActivityPicker.this);
			layout.setBackgroundColor(color);
			ImageView imageView = new ImageView(ActivityPicker.this);
			if (position == 0) {
				imageView.setBackgroundResource(R.drawable.background_0);
			} else if (position == selectIndex)
				imageView
						.setBackgroundResource(R.drawable.dialog_color_border_selected);
			else
				imageView
						.setBackgroundResource(R.drawable.dialog_color_border_unselected);
			layout.addView(imageView);

			return layout;
		}

	}

}
