/*
 * Shows the details of one game passed in the launching Intent under "data". Summary fields fill
 * the views at once. Detail fields come either from data already attached or from a
 * GameDetailDownloadLib thread that reports back through mHandler. The handler stores the
 * downloaded detail on the shared GameCenterAppData, and finish() hands that object back as the
 * result. Screenshots appear in a Gallery whose adapter decodes cached files or starts an
 * ImageDownload task that saves the image to the cache path and then decodes it.
 */
package com.talrolio.android.recommend.center91;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.recommend.lib.RecommendData;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class GameDetailActivity extends Activity {

	TextView detail_game_name, detail_version, detail_author, detail_text, detail_update_date, detail_size, detail_download_count;
	ImageView detail_return, detail_logo;
	Gallery detail_big_icon;
	RatingBar detail_rating;
	Button detail_download, detail_fold;
	LinearLayout detail_screen_shot_layout;
	GalleryAdapter mGalleryAdapter = null;

	GameCenterAppData mGameCenterAppData = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGameCenterAppData = (GameCenterAppData) getIntent().getSerializableExtra("data");
		// Nothing can be shown without the entry, so the activity closes at once; the overridden
		// finish() still runs and returns RESULT_OK with a null "data" extra.
		if (mGameCenterAppData == null) {
			finish();
			return;
		}

		MobclickAgent.setDebugMode(true);

		MobclickAgent.onError(this);

		setContentView(R.layout.layout_91_gamecenter);

		initViews();

		// Detail counts as loaded only when AppDescription is present. Otherwise the existing
		// detailData, which may be null, goes to a worker thread together with mHandler, and the
		// views are filled when msg_download_finished arrives.
		if (mGameCenterAppData.detailData != null && mGameCenterAppData.detailData.AppDescription != null) {
			setData(mGameCenterAppData.detailData);
		} else {
			new Thread(new GameDetailDownloadLib(mGameCenterAppData.detailData, mHandler)).start();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Every exit, including the return button and the early exit in onCreate, sends the entry back
	 * with any detail fetched on this screen.
	 */
	@Override
	public void finish() {
		Intent localIntent = new Intent();
		localIntent.putExtra("data", mGameCenterAppData);
		setResult(Activity.RESULT_OK, localIntent);
		super.finish();
	}

	void initViews() {
		detail_game_name = (TextView) findViewById(R.id.detail_game_name);
		detail_version = (TextView) findViewById(R.id.detail_version);
		detail_text = (TextView) findViewById(R.id.detail_text);
		detail_return = (ImageView) findViewById(R.id.detail_return);
		detail_logo = (ImageView) findViewById(R.id.detail_logo);
		detail_download = (Button) findViewById(R.id.detail_download);
		detail_fold = (Button) findViewById(R.id.detail_fold);
		detail_screen_shot_layout = (LinearLayout) findViewById(R.id.detail_screen_shot_layout);
		detail_big_icon = (Gallery) findViewById(R.id.detail_big_icon);
		detail_rating = (RatingBar) findViewById(R.id.detail_rating);
		detail_size = (TextView) findViewById(R.id.detail_size);
		detail_author = (TextView) findViewById(R.id.detail_author);
		detail_update_date = (TextView) findViewById(R.id.detail_update_date);
		detail_download_count = (TextView) findViewById(R.id.detail_download_count);

		// The summary overload does not touch the adapter, so it can run before mGalleryAdapter
		// exists. The detail overload needs the adapter, which is why onCreate calls it only after
		// initViews.
		setData(mGameCenterAppData);

		// Gallery spacing scales with screen height: a height of 800 gives 20 pixels.
		detail_big_icon.setSpacing(Global.screenHeight / 40);
		mGalleryAdapter = new GalleryAdapter();
		detail_big_icon.setAdapter(mGalleryAdapter);

		detail_fold.setOnClickListener(mOnClickListener);
		detail_return.setOnClickListener(mOnClickListener);
		detail_download.setOnClickListener(mOnClickListener);
	}

	void setData(GameCenterAppData mGameCenterAppData) {
		detail_game_name.setText(mGameCenterAppData.AppName);
		// Name and code are joined with no separator, so "1.2" and "5" display as "1.25".
		detail_version.setText(mGameCenterAppData.VersionName + mGameCenterAppData.VersionCode);
		detail_text.setText(mGameCenterAppData.AppSummay);
		detail_size.setText(String.format(getString(R.string.detail_of_size), MainActivity.formatFileSize(mGameCenterAppData.FileSize)));
		detail_logo.setImageBitmap(Global.getBitmap(RecommendData.getImagePathByUrl(mGameCenterAppData.AppIconUrl)));
		// The star level is parsed through Global.parseInt before it reaches the rating bar.
		detail_rating.setRating(Global.parseInt(mGameCenterAppData.StarLevel));
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		// Starts true, meaning the short summary is shown. Each click on the fold button flips it
		// and swaps both the text and the button label.
		boolean isFolded = true;
		@Override
		public void onClick(View v) {
			if (detail_download == v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(mGameCenterAppData.DownloadUrl));
				startActivity(intent);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("appname", mGameCenterAppData.AppName);
				MobclickAgent.onEvent(GameDetailActivity.this, "91GameCenter", map);
			} else if (detail_fold == v) {
				if (isFolded) {
					isFolded = false;
					// If the description has not arrived yet, expanding keeps the summary text but
					// still changes the label and the state.
					if (null != mGameCenterAppData.detailData && null != mGameCenterAppData.detailData.AppDescription) {
						detail_text.setText(mGameCenterAppData.detailData.AppDescription);
					}
					detail_fold.setText(getString(R.string.detail_of_fold));
				} else {
					isFolded = true;
					detail_text.setText(mGameCenterAppData.AppSummay);
					detail_fold.setText(getString(R.string.detail_of_unfold));
				}
			} else if (detail_return == v) {
				finish();
			}
		}
	};

	/**
	 * The screenshot section is hidden when the list is null or empty. Nothing here makes it
	 * visible again.
	 */
	void setData(GameCenterAppDetailData mGameCenterAppDetailData) {
		detail_author.setText(String.format(getString(R.string.detail_of_developerr), mGameCenterAppDetailData.Author));
		detail_update_date.setText(String.format(getString(R.string.detail_of_update_time), mGameCenterAppDetailData.UpdateTime));
		// This field shows the supported firmware versions, formatted with detail_of_support.
		detail_download_count.setText(String.format(getString(R.string.detail_of_support), mGameCenterAppDetailData.SupportFirmwareVersions));
		if (null != mGameCenterAppDetailData.screenShotList && mGameCenterAppDetailData.screenShotList.size() > 0) {
			mGalleryAdapter.setData(mGameCenterAppDetailData.screenShotList);
		} else {
			detail_screen_shot_layout.setVisibility(View.GONE);
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GameDownloadBase.msg_download_finished:
				Object obj = msg.obj;
				if (null != obj && obj instanceof GameCenterAppDetailData) {
					GameCenterAppDetailData mGameCenterAppDetailData = (GameCenterAppDetailData) obj;
					// Storing the detail on the shared entry lets the fold button and finish() see
					// it.
					mGameCenterAppData.detailData = mGameCenterAppDetailData;
					setData(mGameCenterAppDetailData);
				}
				break;
			default:
				break;
			}
		}
	};

	class GalleryAdapter extends BaseAdapter {

		ArrayList<String> imageList = new ArrayList<String>();

		public GalleryAdapter() {

		}

		/**
		 * A null list leaves the current images in place. Otherwise the contents are replaced and
		 * the Gallery is told to redraw.
		 */
		public void setData(ArrayList<String> tempList) {
			if (null != tempList) {
				imageList.clear();
				imageList.addAll(tempList);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return imageList.size();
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
			// Each call builds a fresh ImageView and looks for the bitmap at the cache path
			// derived from the URL. On a miss, the view is returned empty and filled in when its
			// download task completes.
			ImageView imageView = new ImageView(GameDetailActivity.this);
			String path = RecommendData.getImagePathByUrl(imageList.get(position));
			Bitmap appBitmap = Global.getBitmap(path);
			if (null != appBitmap) {
				imageView.setImageBitmap(appBitmap);
			} else {
				new ImageDownload(imageView).execute(imageList.get(position));
			}
			return imageView;
		}

	}

	class ImageDownload extends AsyncTask<String, Void, Bitmap> {

		ImageView imageView;

		public ImageDownload(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			String imgUrl;
			if (null != params && params.length > 0) {
				imgUrl = params[0];
				String filePath = RecommendData.getImagePathByUrl(imgUrl);
				File file = new File(filePath);
				HttpURLConnection connection = null;
				InputStream inputStream = null;
				FileOutputStream fos = null;
				try {
					URL url = new URL(imgUrl);
					connection = (HttpURLConnection) url.openConnection();
					// Connecting and reading each give up after 5 seconds, and either timeout ends
					// up in the catch below.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					inputStream = connection.getInputStream();

					// The file goes to the same path that getView checks, so later views of this
					// image decode it from disk instead of downloading it again.
					fos = new FileOutputStream(file);
					byte[] data = new byte[10000];
					int len;
					// read returns -1 at end of stream, which ends the loop; each chunk is at most
					// 10000 bytes.
					while ((len = inputStream.read(data)) > 0) {
						fos.write(data, 0, len);
					}
					fos.flush();
				} catch (Exception e) {
					e.printStackTrace();
					// A partial file is removed so that it is not later read as a cached image.
					file.delete();
				} finally {
					if (fos != null) {
						try { fos.close(); } catch (Exception e) { e.printStackTrace(); }
					}
					if (inputStream != null) {
						try { inputStream.close(); } catch (Exception e) { e.printStackTrace(); }
					}
					if (connection != null) {
						connection.disconnect();
					}
				}
				// The bitmap is decoded from the saved file rather than from the stream. This runs
				// whether or not the download succeeded.
				bitmap = Global.getBitmap(filePath);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread. A null bitmap leaves the view blank.
			if (null != result && null != imageView) {
				imageView.setImageBitmap(result);
			}
		}
	}

}
