/*
 * Builds one list row per GameCenterAppData, showing its name, summary and icon, and adds a
 * download button. Each row and its button carry the app data as a tag so the activity's listeners
 * can find it. Icons are loaded from a local path derived from the icon URL. When none loads, an
 * ImageDownload task fetches the icon to that path and sets it on the row's image view once it
 * finishes. setData swaps in a new list and refreshes the ListView.
 */
package com.talrolio.android.recommend.center91;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.recommend.lib.RecommendData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class GameCenterAdapter extends BaseAdapter{

	ArrayList<GameCenterAppData> appDataList = new ArrayList<GameCenterAppData>();
	LayoutInflater inflater = null;
	Context mContext = null;
	View.OnClickListener mOnClickListener = null;
	
	/**
	 * A null list is replaced by an empty one, so getCount and getView never dereference null.
	 */
	public GameCenterAdapter(Context context,ArrayList<GameCenterAppData> appDataList) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.appDataList = appDataList;
		if(this.appDataList == null) {
			this.appDataList = new ArrayList<GameCenterAppData>();
		}
	}
	@Override
	public int getCount() {
		return appDataList.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId return fixed values; the click listeners read the row's tag
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and does not reuse convertView.
		RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.gfan_game_center_item_layout, null);
		GameCenterAppData appData = appDataList.get(position);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.gfan_game_image);
		TextView nameView = (TextView)itemView.findViewById(R.id.gfan_game_name);
		TextView authorView = (TextView)itemView.findViewById(R.id.gfan_game_author);
		Button button = (Button) itemView.findViewById(R.id.gfan_game_download);
		button.setTag(appData);
		// Keeping the button unfocusable lets the row itself still receive item clicks from the
		// ListView.
		button.setFocusable(false);
		button.setOnClickListener(mOnClickListener);
		itemView.setTag(appData);
		nameView.setText(appData.AppName);
		authorView.setText(appData.AppSummay);
		Bitmap bitmap = Global.getBitmap(RecommendData.getImagePathByUrl(appData.AppIconUrl));
		if(bitmap!=null) {
			imageView.setImageBitmap(bitmap);
			// Once a real icon is shown, the placeholder background is cleared.
			imageView.setBackgroundResource(0);
		}
		else {
			// The task keeps a reference to this row's image view and fills it in once the icon
			// has been fetched.
			new ImageDownload(imageView).execute(appData);
		}
		return itemView;
	}
	
	public void setData(ArrayList<GameCenterAppData> appDataList) {
		// Keeps a reference to the given list rather than a copy, so later changes to that list
		// appear on the next refresh.
		this.appDataList = appDataList;
		if(this.appDataList == null) {
			this.appDataList = new ArrayList<GameCenterAppData>();
		}
		
		this.notifyDataSetChanged();
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		this.mOnClickListener = listener;
	}

	class ImageDownload extends AsyncTask<GameCenterAppData, Void, Bitmap> {
		ImageView imageView;
		public ImageDownload(ImageView imageView) {
			this.imageView = imageView;
		}
		@Override
		protected Bitmap doInBackground(GameCenterAppData... params) {
			Bitmap bitmap = null;
			if (params != null && params.length > 0) {
				// Only the first argument's icon URL is used.
				String imgUrl = params[0].AppIconUrl;
				String filePath = RecommendData.getImagePathByUrl(imgUrl);
				File file = new File(filePath);
				HttpURLConnection conn = null;
				InputStream inStream = null;
				FileOutputStream fos = null;
				try {
					URL url = new URL(imgUrl);
					conn = (HttpURLConnection) url.openConnection();
					// Each of the connect and read steps may take up to 5000 ms before failing.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					inStream = conn.getInputStream();
					fos = new FileOutputStream(file);
					int len = 0;
					byte[] data = new byte[10000];
					// Copies the response in blocks of up to 10000 bytes until read returns no
					// more data.
					while ((len = inStream.read(data)) > 0) {
						fos.write(data, 0, len);
					}
					fos.flush();
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the partial file is deleted, so a later getView finds no
					// cached icon and tries again.
					file.delete();
				} finally {
					if (fos != null) {
						try { fos.close(); } catch (Exception e) { e.printStackTrace(); }
					}
					if (inStream != null) {
						try { inStream.close(); } catch (Exception e) { e.printStackTrace(); }
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
				// Decoding runs even after a failed download and reads whatever is at the path.
				bitmap = Global.getBitmap(filePath);
			}
			return bitmap;
		}

		/**
		 * Runs on the main thread, so setting the bitmap on the view is allowed here.
		 */
		protected void onPostExecute(Bitmap result) {
			if (result != null && imageView!=null) {
				imageView.setImageBitmap(result);
			}
		}
	}
	
}
