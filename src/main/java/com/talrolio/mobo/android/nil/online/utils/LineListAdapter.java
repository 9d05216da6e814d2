/*
 * Supplies list rows where each row is one hot genre: a title from hotKindList and a horizontal
 * strip of posters from the same index of sortMediaListTotal. Every size is a fraction of
 * screenWidth, so the layout scales with the screen. Posters load in the background through
 * ImageSource. Tapping a poster calls startMovieDetailsActivity on the context, so the context
 * must be a RecommendActivity.
 */
package com.talrolio.mobo.android.nil.online.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrolio.android.nil.x86.R;
import com.talrolio.mobo.android.nil.online.Activity.RecommendActivity;
import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;
import com.talrolio.mobo.android.nil.online.view.ImageViewWithBorder;

import java.util.ArrayList;

public class LineListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Must line up index by index with sortMediaListTotal, which holds the posters for each genre.
     */
    public ArrayList<MediaKindInfo> hotKindList;
    public ArrayList<ArrayList<MovieInfo>> sortMediaListTotal;
    private Context context;
    private int screenWidth;
    private ImageSource imageSource;

    public LineListAdapter(Context context, int screenWidth, ArrayList<MediaKindInfo> hotKindList, ArrayList<ArrayList<MovieInfo>> sortMediaListTotal) {
        this.context = context;
        this.screenWidth = screenWidth;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.hotKindList = hotKindList;
        this.sortMediaListTotal = sortMediaListTotal;
        this.imageSource = new ImageSource(context);
    }

    @Override
    public int getCount() {
        // The row count follows hotKindList only; a row with no matching poster list throws inside
        // getView and ends up with a title but no posters.
        return hotKindList == null ? 0 : hotKindList.size();
    }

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

        // A fresh row view is inflated on each call, and the holder just groups the child views
        // found in it.
        ViewHolder holder = new ViewHolder();
        View view = mInflater.inflate(R.layout.recommend_list, null);
        holder.titleImageView = (ImageView) view.findViewById(R.id.recommend_list_titleImageView);
        holder.titleTextView = (TextView) view.findViewById(R.id.recommend_list_titleTextView);
        holder.contentLinearLayout = (LinearLayout) view.findViewById(R.id.recommend_list_contentLinearLayout);
        holder.titleImageView.setImageResource(R.drawable.movie_logo);
        holder.titleTextView.setText(hotKindList.get(position).kind_name);
        holder.titleTextView.setTextColor(context.getResources().getColor(R.color.recommend_sorttext));

        holder.contentLinearLayout.removeAllViewsInLayout();
        try {
            for (int i = 0; i < sortMediaListTotal.get(position).size(); i++) {
                FrameLayout frameLayout = new FrameLayout(context);

                ImageView imageView = new ImageViewWithBorder(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // Declared final so the click listener below can capture this movie.
                final MovieInfo mi = sortMediaListTotal.get(position).get(i);
                // Starts a background load; the poster appears later, when setImageBitmap is
                // called on this view after getView has returned.
                imageSource.injectBitmap(imageView, "setImageBitmap", mi.poster_url);

                // The poster is 22% of the screen width wide and 5/4 of that tall: at 720 px that
                // is 158 by 197 px with integer division.
                imageView.setLayoutParams(new FrameLayout.LayoutParams(22 * screenWidth / 100, (22 * screenWidth / 100) * 5 / 4));
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((RecommendActivity) context).startMovieDetailsActivity(mi);
                    }
                });

                TextView textView = new TextView(context);
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundColor(context.getResources().getColor(R.color.recommend_posttextbar_background_grey));
                textView.setText(sortMediaListTotal.get(position).get(i).chs_name);
                // Text size scales with the screen too: 720 / 40 gives 18.
                textView.setTextSize(screenWidth / 40);
                textView.setGravity(Gravity.CENTER);
                // The caption covers the poster's bottom edge and is 2/5 of the poster width tall,
                // 63 px at a 720 px screen.
                textView.setLayoutParams(new FrameLayout.LayoutParams(22 * screenWidth / 100, (22 * screenWidth / 100) * 2 / 5, Gravity.BOTTOM));

                frameLayout.addView(imageView);
                frameLayout.addView(textView);

                int rating = mi.rating;
                // A rating of 0 shows no badge.
                if (rating != 0) {
                    TextView imdbText = new TextView(context);
                    imdbText.setText(rating + "");
                    // The badge sits at the top: 5% of the width plus 4 px wide and a quarter of
                    // the poster width tall, 40 by 39 px at 720 px.
                    imdbText.setLayoutParams(new FrameLayout.LayoutParams(5 * screenWidth / 100 + 4, 22 * screenWidth / 100 * 1 / 4, Gravity.TOP));
                    imdbText.setTextColor(Color.WHITE);
                    imdbText.setTextSize(12.0f);
                    imdbText.setBackgroundColor(context.getResources().getColor(R.color.recommend_imdbback));
                    imdbText.setPadding(2, 0, 0, 2);
                    frameLayout.addView(imdbText);
                }

                // The frame matches the poster size and adds right and bottom gaps of 3% of the
                // width, 21 px at 720 px, to space the strip.
                ViewGroup.MarginLayoutParams params1 = new ViewGroup.MarginLayoutParams(22 * screenWidth / 100, (22 * screenWidth / 100) * 5 / 4);
                params1.rightMargin = 3 * screenWidth / 100;
                params1.bottomMargin = 3 * screenWidth / 100;
                frameLayout.setLayoutParams(new LinearLayout.LayoutParams(params1));
                holder.contentLinearLayout.addView(frameLayout);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    public class ViewHolder {
        ImageView titleImageView;
        TextView titleTextView;
        LinearLayout contentLinearLayout;
    }


}
