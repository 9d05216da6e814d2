/*
 * Builds an about screen in code and shows it in a scrollable view. A vertical LinearLayout stacks
 * a logo image and several white text rows, then becomes the ScrollView's only child. Three rows
 * render HTML from a literal or string resources and get LinkMovementMethod so their anchors
 * respond to taps. All widgets are created and set up in the constructor, and nothing here changes
 * them afterwards.
 */
package com.talrolio.android.nil.x86;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AboutView extends ScrollView {
	ImageView imgViewLogo;
	TextView tvMobo;
	TextView tvVersion;
	TextView tvCompany;
	TextView tvLink;
	
	public AboutView(Context context){
		super(context);
		
		LinearLayout llyLinear = new LinearLayout(context);
		
		imgViewLogo  = new ImageView(context);
		tvMobo = new TextView(context);
		tvVersion = new TextView(context);
		tvCompany = new TextView(context);
		tvLink = new TextView(context);
		
		llyLinear.setOrientation(LinearLayout.VERTICAL);
		
		imgViewLogo.setBackgroundResource(R.drawable.about);
		// With WRAP_CONTENT in both directions, the logo takes its size from the background
		// drawable.
		imgViewLogo.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		
		llyLinear.addView(imgViewLogo);
		
		tvMobo.setText("MoboPlayer");
		tvMobo.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		tvMobo.setTextColor(Color.WHITE);
		tvMobo.setTextSize(18);
		llyLinear.addView(tvMobo);
		
		// The version row joins a localized label, the name returned by Version and a fixed second
		// line of text.
		tvVersion.setText(context.getString(R.string.about_version) + Version.getVersionName() + "\n" + "Fri , 25 Oct 2013 10:02:30 CST");
		tvVersion.setTextColor(Color.WHITE);
		tvVersion.setPadding(20, 0, 0, 0);
		llyLinear.addView(tvVersion);
		
		
		tvCompany.setText(Html.fromHtml("    Copyright(c)2010-2013,  "+"<a href=\"http://www.player.example/\">Example Crew.</a>"));
		// Without a movement method, the anchor from Html.fromHtml is styled as a link but ignores
		// taps.
		tvCompany.setMovementMethod(LinkMovementMethod.getInstance());
		tvCompany.setTextColor(Color.WHITE);
		tvCompany.setPadding(20, 10,0, 0);
		llyLinear.addView(tvCompany);
		
		TextView tvForum = new TextView(context);
		tvForum.setText(Html.fromHtml(context.getString(R.string.about_content_1)));
		tvForum.setMovementMethod(LinkMovementMethod.getInstance());
		tvForum.setTextColor(Color.WHITE);
		tvForum.setPadding(20, 10,0, 0);
		llyLinear.addView(tvForum);
		
		TextView tvNini = new TextView(context);
		
		tvNini.setText(Html.fromHtml(context.getString(R.string.about_content_2)));
		tvNini.setMovementMethod(LinkMovementMethod.getInstance());
		tvNini.setTextColor(Color.WHITE);
		tvNini.setPadding(20, 10,0, 0);
		llyLinear.addView(tvNini);
		
		llyLinear.setGravity(Gravity.CENTER);		
	
		// MATCH_PARENT together with the CENTER gravity above centres the stacked rows inside the
		// scroll area.
		llyLinear.setLayoutParams(new
				FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT
				));
		
		// A ScrollView accepts only one direct child, so every row goes through the LinearLayout.
		addView(llyLinear);
	}
}
