/*
 * Turns a list of MovieInfo records into list rows. Each row shows a poster loaded through
 * ImageSource, a title, and a multi-line text of director, actors and release date. setData
 * replaces the backing list and refreshes the view, addData appends one record unless an equal one
 * is already held, and clearAdapter swaps in an empty list. getView reuses row views through a
 * ViewHolder kept as each view's tag.
 */
package com.talrolio.mobo.android.nil.online.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;

import java.util.ArrayList;

/**
 * 
 * 电影列表Adapter,用以显示多条电影
 *
 */
public class MovieInfoListAdapter extends BaseAdapter {

	private Context context;
	private int screenWidth;
	private LayoutInflater mInflater;
	private ArrayList<MovieInfo> movieList=new ArrayList<MovieInfo>();
	private ImageSource imageSource;
	/**
	 * A new empty list is assigned rather than clearing the old one, so a list handed in through
	 * setData keeps its contents.
	 */
	public void clearAdapter(){
		movieList=new ArrayList<MovieInfo>();
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	public MovieInfoListAdapter(Context context,
			ArrayList<MovieInfo> movieList2, int screenWidth) {
		this.setData(movieList2);
		this.context = context;
		this.screenWidth = screenWidth;
		mInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageSource=new ImageSource(this.context);
	}

	/**
	 * A null argument becomes an empty list so getCount always has a list to size. The caller's
	 * list is kept by reference, so later changes to it show in the adapter.
	 */
	public void setData(ArrayList<MovieInfo> tempList) {
		if (tempList != null) {
			this.movieList = tempList;
		} else {
			this.movieList = new ArrayList<MovieInfo>();
		}
		this.notifyDataSetChanged();
	}

	/**
	 * A record equal to one already held is skipped, found by scanning the whole list. No change
	 * notification is sent here, so the caller must refresh the view.
	 */
	public void addData(MovieInfo movieInfo) {
		if (movieList == null) {
			movieList = new ArrayList<MovieInfo>();
		}
		// 这里要防止重复加入已经有的电影
		for (int i = 0; i < movieList.size(); i++) {
			MovieInfo tempInfo = movieList.get(i);
			if (tempInfo.equals(movieInfo)) {
				return;
			}
		}
		movieList.add(movieInfo);
	}

	@Override
	public int getCount() {
		return movieList.size();
	}

	/**
	 * Returns the position itself, not the MovieInfo at that position.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This fresh holder is kept only for a newly inflated row; a reused row brings back its
		// tagged holder instead.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.movie_info_list, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.movie_info_list_posterImageView);
			holder.titleTextView = (TextView) convertView
					.findViewById(R.id.movie_info_list_nameTextView);
			holder.infoTextView = (TextView) convertView
					.findViewById(R.id.movie_info_list_movieInfoTextView);
			holder.imageView.setBackgroundResource(R.drawable.sort_button_normal);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			System.out.println(convertView + "convertView");
		}
		// 如果list中没有值或者传入的记录已经超出了实际存储的东西的范围就不显示
		if (movieList == null | movieList.size() == 0
				| position >= movieList.size())
			return convertView;

		// Reached only when position lies inside a non-empty list.
		final MovieInfo movieInfo = movieList.get(position);
		imageSource.injectBitmap(holder.imageView, "setImageBitmap", movieInfo.poster_url);
		holder.titleTextView.setText(movieInfo.chs_name);
		// Each non-empty field adds a "label:value" line ending in a newline. For example, a
		// record with only a director and a release date gives two lines.
		StringBuilder sb = new StringBuilder();
		if (!isStringEmpty(movieInfo.director_chsname)) {
			sb.append(context.getResources().getString(
					R.string.moviedetails_director));
			sb.append(":");
			sb.append(movieInfo.director_chsname);
			sb.append("\n");
		}
		if (!isStringEmpty(movieInfo.actor_chsname)) {
			sb.append(context.getResources().getString(
					R.string.moviedetails_actors));
			sb.append(":");
			sb.append(movieInfo.actor_chsname);
			sb.append("\n");
		}
		if (!isStringEmpty(movieInfo.release_date)) {
			sb.append(context.getResources().getString(
					R.string.moviedetails_time));
			sb.append(":");
			sb.append(movieInfo.release_date);
			sb.append("\n");
		}
		holder.infoTextView.setText(sb.toString());
		return convertView;
	}

	/**
	 * A value counts as empty when it is null, contains "false" or "null" in any case, or holds
	 * only spaces. So a name that merely contains "null" is hidden as well.
	 */
	private boolean isStringEmpty(String str) {
		if ((str == null) || (str.toLowerCase().contains("false"))
				|| (str.toLowerCase().contains("null"))
				|| (str.replaceAll(" ", "").equals(""))) {
			return true;
		} else
			return false;
	}

	public class ViewHolder {
		ImageView imageView;
		TextView infoTextView;
		TextView titleTextView;
	}
}
