/*
 * Shows a dialog-styled screen with details of one media file, whose path arrives as the "pathKey"
 * intent extra. onCreate looks that path up in MediaLibrary.mediaHashMap. When a MediaItem is
 * found, it fills name, path, size, format, resolution, duration and bitrate. It also builds one
 * radio button per audio track and subtitle, and their selection listener writes the chosen index
 * back into that shared item. When no item is found, it falls back to reading the file itself.
 * With the "open_video" extra set and the item not yet alerted, it shows a prompt with play and
 * cancel buttons, where play hands the item to MainActivity.startPlay.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talrolio.android.nil.x86.library.MediaLibrary;

import java.io.File;

public class DetailDialogActivity extends Activity {
	WindowManager wm = null; // 获取手机分辨率宽高对象
	Display display = null;
	MediaLibrary.MediaItem item = null;
	int idIndex = 0;//生成空间变量id
	/**
	 * Prompt text for the quick-open case; it stays empty when the item has neither subtitles nor
	 * audio tracks.
	 */
	String message = "";
	boolean openVideo = false;// 标记从点击快速打开视频过来，设置点击play后并不打开下次不在询问
	Button butClose = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and setFeatureInt
		// called after it, for the title bar layout with the close button to be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.dialog_detail);
		Window w=getWindow();
		w.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);
		butClose=(Button)w.findViewById(R.id.but_close);
		butClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		wm = this.getWindowManager();
		display = wm.getDefaultDisplay();
		// 宽高比例
		int dialogWidth = (int) (display.getWidth() * 0.83);
		int dialogHeight = (int) (display.getHeight() * 0.6);
		TextView tvfileName, tvfilePath, tvfileSize, tvfileFormat;
		TextView tvResl, tvPlayTime;
		TextView tvMax;
		Intent intent = getIntent();
		if (intent != null) {
			// Both extras are optional; without pathKey none of the views are filled.
			openVideo = intent.getBooleanExtra("open_video", false);
			String path = intent.getStringExtra("pathKey");// 要打开视频的路径
			if (path != null) {
				tvfileName = (TextView) findViewById(R.id.tvtitle);
				tvfilePath = (TextView) findViewById(R.id.tvfilepath);
				tvfileSize = (TextView) findViewById(R.id.tvfilesize);
				tvfileFormat = (TextView) findViewById(R.id.tvformat);
				tvResl = (TextView) findViewById(R.id.tvresl);
				tvPlayTime = (TextView) findViewById(R.id.tvplaytime);
				tvMax = (TextView) findViewById(R.id.tvMax);
				detailLayout1 = (LinearLayout) findViewById(R.id.detail_layout1);
				detailButton = (LinearLayout) findViewById(R.id.detail_play_layout);
				play = (Button) findViewById(R.id.detail_start_play);
				cancel = (Button) findViewById(R.id.detail_cancel);
				play.setOnClickListener(clickListener);
				cancel.setOnClickListener(clickListener);
				messageInfo = (TextView) findViewById(R.id.detail_message);
				subtitleLayout = (LinearLayout) findViewById(R.id.subtitle_layout);
				audioLayout = (LinearLayout) findViewById(R.id.audio_layout);
				detailLayout = (LinearLayout) findViewById(R.id.detail_layout);
				detailLayout.setBackgroundColor(Global.backgroundColor);
				this.setContentView(detailLayout, new LinearLayout.LayoutParams(
						dialogWidth, dialogHeight));

				if (MediaLibrary.mediaHashMap != null) {
					item = MediaLibrary.mediaHashMap.get(path);
				}
				if (item != null) {
					// 判断包含字幕
					if (item.subtitleList.size() > 0
							|| item.audioInfoList.size() > 0) {
						// Picks the prompt text: only audio tracks gives muti_sound_track, only
						// subtitles gives muti_subtitle, and both gives muti_subtitle_sound.
						if (item.subtitleList.size() == 0) {
							message = this.getResources().getString(
									R.string.muti_sound_track);
						} else if (item.audioInfoList.size() == 0) {
							message = this.getResources().getString(
									R.string.muti_subtitle);
						} else {
							message = this.getResources().getString(
									R.string.muti_subtitle_sound);
						}
					}
					// 判断提显示
					if (openVideo && !item.hasAlert) {// 点击快速切打开
						// Quick-open case, taken only while item.hasAlert is false. The detail
						// block is hidden in favour of the message and the play/cancel buttons.
						// hasAlert is set before MediaLibrary.seliMediaList receives this
						// activity, so later quick opens of the same item take the else branch.
						detailLayout1.setVisibility(View.GONE);
						detailButton.setVisibility(View.VISIBLE);
						messageInfo.setVisibility(View.VISIBLE);
						messageInfo.setText(message);
						item.hasAlert = true;
						MediaLibrary.seliMediaList(this);
					} else {
						detailLayout1.setVisibility(View.VISIBLE);
						detailButton.setVisibility(View.GONE);
						messageInfo.setVisibility(View.GONE);
					}
					tvfileName.setText(item.fileName);
					// Each label keeps its layout text as a prefix and the value is appended.
					// Sizes use grouped digits in the default locale, so 1234567 bytes shows as
					// 1,234,567B.
					tvfilePath.setText(tvfilePath.getText() + item.filefullpath);
					tvfileSize.setText(tvfileSize.getText()
							+ String.format("%,d", item.fileSize) + "B"); // 给文件大小格式化为字节
					tvfileFormat.setText(tvfileFormat.getText()
							+ item.fileFormat);
					// Resolution and max bitrate rows are hidden when the value is null, instead
					// of showing a bare label.
					if (item.resolution != null) {
						tvResl.setText(tvResl.getText() + item.resolution);
					} else {
						tvResl.setVisibility(View.GONE);
					}

					tvPlayTime.setText(tvPlayTime.getText()
							+ MainActivity.formatTime(item.videoFullTime));
					// 最大码率是否显示
					if (item.maxBitrate != null) {
						tvMax.setText(tvMax.getText() + item.maxBitrate);
					} else {
						tvMax.setVisibility(View.GONE);
					}

					// 判断字幕
					subtitle = (RadioGroup) findViewById(R.id.detail_subtitle_group);
					soundTrack = (RadioGroup) findViewById(R.id.detail_audio_group);
					// One listener serves both groups and tells them apart by group id.
					subtitle.setOnCheckedChangeListener(changeListener);
					soundTrack.setOnCheckedChangeListener(changeListener);
					//音轨信息显示
					if (item.audioInfoList != null
							&& item.audioInfoList.size() > 0) {
						for (int i = 0; i < item.audioInfoList.size(); i++) {
							// Each audio button carries its track index as its tag, which
							// changeListener reads back; the button at soundTrackSelectedIndex
							// starts checked. A track with 2 channels at 44100 Hz is labelled 1 :
							// 2CH,44100Hz.
							mRadioButton = new RadioButton(this);
							if (item.soundTrackSelectedIndex == i) {
								mRadioButton.setChecked(true);
							}
							mRadioButton.setTag(Integer.valueOf(i));
							// Ids come from idIndex++ + i, so three audio buttons get ids 0, 2 and
							// 4, and the subtitle buttons continue from the counter's value.
							mRadioButton.setId(idIndex++ + i);
							mRadioButton.setText(String.valueOf(i + 1)
									+ " : "
									+ item.audioInfoList.get(i).soundTrack+"CH,"+item.audioInfoList.get(i).sampleRate+"Hz");
							soundTrack.addView(mRadioButton);
						}
					} else {
						audioLayout.setVisibility(View.GONE);
					}
					// 字幕信息显示
					if (item.subtitleList != null
							&& item.subtitleList.size() > 0) {
						for (int i = 0; i < item.subtitleList.size(); i++) {
							mRadioButton = new RadioButton(this);
							mRadioButton.setId(idIndex++ + i);
							if (item.subtitleSelectedIndex == i) {
								mRadioButton.setChecked(true);
							}
							String name = item.subtitleList.get(i).name;
							int type = item.subtitleList.get(i).type;
							// Label mapping: the names eng and chi use localized strings, name or
							// type 94212 gives ssa, 94210 gives srt, type -1 shows the raw name,
							// and anything else shows the unknown string.
							String language="";
							if("eng".equals(name)){
								language=this.getResources().getString(R.string.eng_subtitle);
							   }
							else if("chi".equals(name)){
								language=this.getResources().getString(R.string.chi_subtitle);
							   }
							
							
							else if ("94212".equals(name)||type==94212) {
								language="ssa";
							}
							else if("94210".equals(name)||type == 94210){
								language="srt";
							}
							else if (type == -1) {
								language=name;
							} else {
								language=this.getResources().getString(R.string.unknown);
							}
							mRadioButton.setTag(Integer.valueOf(i));
							mRadioButton.setText(String.valueOf(i + 1)
									+ " : "
									+ language);
							subtitle.addView(mRadioButton);
						}
					}else{
						subtitleLayout.setVisibility(View.GONE);
					}
				} else {
					// Fallback when the library has no entry, so only the file on disk is read; in
					// the quick-open case the visibilities stay as the layout defines them.
					if (!openVideo) {// 点击快速切打开
						detailLayout1.setVisibility(View.VISIBLE);
						detailButton.setVisibility(View.GONE);
						messageInfo.setVisibility(View.GONE);
					}
					String.format("%,d", Integer.MAX_VALUE);
					// A missing file returns early, leaving the labels with only their layout
					// text.
					File f = new File(path);
					if (f == null || !f.exists()) {
						return;
					}
					tvfileName.setText(f.getName());
					tvfilePath.setText(tvfilePath.getText() + path);
					tvfileSize.setText(tvfileSize.getText()
							+ String.format("%,d", f.length()) + "B"); // 给文件大小格式化为字节

					//若有播放时间信息，则显示
					if (MediaLibrary.mediaPlayTimeMap != null&&MediaLibrary.mediaPlayTimeMap.containsKey(path)) {
						
						// Duration comes from the separate play-time map and is shown only if that
						// map has an entry for this exact path.
						tvPlayTime.setText(tvPlayTime.getText()
								+ MainActivity.formatTime(MediaLibrary.mediaPlayTimeMap.get(path).totalTime));
					}
				}

			}
		}

	}

	RadioGroup subtitle;
	RadioGroup soundTrack;
	RadioButton mRadioButton;
	LinearLayout detailLayout, audioLayout, subtitleLayout,
			detailLayout1, detailButton;
	Button play, cancel;
	TextView messageInfo;// 提示信息
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.detail_start_play:
				// Without a library item there is nothing to hand to startPlay, so the user sees a
				// toast; the dialog closes in either case.
				if (item != null) {
					MainActivity.startPlay(item, DetailDialogActivity.this);
				} else {
					Toast.makeText(DetailDialogActivity.this,
							R.string.cannot_play, Toast.LENGTH_SHORT).show();
				}
				finish();
				break;
			case R.id.detail_cancel:
				finish();
				break;
			default:
				break;
			}
		}
	};
	// 单选按钮监听
	private RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The tag holds the list index set when the button was built. The chosen index,
			// together with the matching subtitle type or audio channel count, is written into the
			// shared MediaItem, so later readers of the same item see it.
			RadioButton rb = (RadioButton) group.findViewById(checkedId);
			if (rb != null) {
				Object o = rb.getTag();
				if (o != null) {
					int id = group.getId();
					if (R.id.detail_subtitle_group == id) {
						item.subtitleSelectedIndex = (Integer) o;
						item.type = item.subtitleList
								.get(((Integer) o).intValue()).type; // 保存字幕类型
					} else if (R.id.detail_audio_group == id) {
						item.soundTrackSelectedIndex = (Integer) o;
						item.soundTrack = item.audioInfoList
								.get(((Integer) o).intValue()).soundTrack; // 保存音轨声道数
					}
				}
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on each stop means the dialog does not stay behind another screen, such as one
		// opened from play.
		finish();
	}
}
