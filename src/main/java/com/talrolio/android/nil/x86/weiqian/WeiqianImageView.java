/*
 * Shows a downloaded ad image, sized to fit the screen, and reacts to clicks. AdThread fetches an
 * ad list for the current format and source, takes its first entry, downloads and scales its
 * image, and stores it either as the current ad, which is drawn and counted as shown, or as the
 * next ad, kept for the following initAddView. initAddView promotes the prefetched next ad to
 * current when both bitmaps exist, then prefetches another. AdThread bodies lock on the view, so
 * downloads run one at a time. A click sends statistics, counts it, opens the ad's clickUrl in a
 * browser and hides the view.
 */
package com.talrolio.android.nil.x86.weiqian;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talrolio.android.nil.x86.CMPlayer;
import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.SystemPlayer;
import com.talrolio.android.recommend.lib.RecommendLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WeiqianImageView extends ImageView implements View.OnClickListener
{
	/**
	 * Ad sources; AdStatisticsLib maps these same values to its statistics type strings.
	 */
	public static final int type_of_mobo=1;
	public static final int type_of_weiqian=2;
	public static final int type_of_welcome=3;
	public static final int type_of_push=4;
	
	/**
	 * Ad formats; together with the source they pick the list URL in AdThread, and they key the
	 * counters in RecordLib.
	 */
	public static final int flag_ad_video=1;
	public static final int flag_ad_chaping=2;
	public static final int flag_ad_banner=3;
	/**
	 * Browser component openAd tries first; if starting it throws, it retries with a plain
	 * ACTION_VIEW intent.
	 */
	public static final String packageName = "com.android.browser";
	public static final String className = "com.android.browser.BrowserActivity";
	
	private int ad_flag = flag_ad_video;
	private int ad_type = 0;
	
     /**
      * Which slot an AdThread fills: the current ad, or the prefetched next one.
      */
     private final int flag_download_current = 1;
     private final int flag_download_next = 2;
     private Context context = null;
     private ArrayList<ADweiqian> adDataList = new ArrayList<ADweiqian>();
     /**
      * Scaled bitmaps keyed by local image path, so an ad whose image is already loaded is not
      * decoded again.
      */
     private HashMap<String, Bitmap> adBitmapList=new HashMap<String, Bitmap>();
     private Bitmap currentBitmap = null;
     private Bitmap nextBitmap = null;
     /**
      * Set from the scaled image size and returned by onMeasure; they stay 0 until an image loads,
      * so the view measures 0 by 0.
      */
     private int viewWidth = 0;
     private int viewHeight = 0;
     private String dataUrl = null;
     ADweiqian currentADweiqian=null;
     ADweiqian nextADweiqian=null;
     /**
      * Set by close; while true, the handler skips its redraw.
      */
     boolean isClosed=false;
     /**
      * Optional counter store; while null, shows and clicks are not counted.
      */
     RecordLib mRecordLib = null;
     public void setLib(RecordLib lib)
     {
    	 mRecordLib=lib;
     }
     
     public WeiqianImageView(Context context, AttributeSet attrs) {
          super(context, attrs);
          this.context = context;
          setOnClickListener(this);
     }
     
     /**
      * 初始化view
     * @param flag ad_flag 广告类型(1,视频；2,插屏；3,banner)
     * @param type ad_type 广告来源 (1,mobo; 2,weiqian; 3,welcome; 4,push)
      */
     public void initAddView(int flag,int type)
     {
    	 ad_type = type;
    	 ad_flag = flag;
    	 isClosed=false;
    	 setVisibility(View.VISIBLE);
    	 // With either slot empty, both slots are downloaded again; each thread fetches the list
    	 // anew and uses its first entry.
    	 if(currentBitmap==null||nextBitmap==null)
    	 {
    		  new AdThread(flag_download_current).start();
    	      new AdThread(flag_download_next).start();
    	     
    	 }
    	 else
    	 {
	    	 if(nextBitmap!=null)
	    	 {
	    		 // The prefetched ad becomes current without a new download, then counts as shown
	    		 // and a fresh next ad is fetched.
	    		 currentBitmap=nextBitmap;
	    		 
	    		 currentADweiqian=nextADweiqian;
	    	 }
	    	 // postInvalidate queues the redraw, so this also works off the main thread.
	    	 postInvalidate();
	    	 if(currentADweiqian!=null)
	    	 {
	    		 new AdStatisticsLib(currentADweiqian).sendRequest("show", ad_type, currentADweiqian);
	    	 }
	    	 if(mRecordLib!=null)
	    	 {
	    	   mRecordLib.insertData(ad_flag, 1);
	    	 }
	    	 new AdThread(flag_download_next).start();
    	 }
    	 
     }
     
     /**
      * 初始一个view，只下载当前广告
      * @param flag
      * @param type
      */
     public void initOneAddView(int flag,int type)
     {
    	 ad_type = type;
    	 ad_flag = flag;
    	 isClosed=false;
    	 setVisibility(View.VISIBLE);
    	 
	      // Only the current slot is filled; nextBitmap and nextADweiqian keep their earlier
	      // values.
	      new AdThread(flag_download_current).start();
	     
    	 
     }
     
     public void close()
     {
    	
    	 // Only sets the flag; the view stays visible until something hides it.
    	 isClosed=true;
    	 
     }
     
     public void release() 
     {
 		// Every cached bitmap not yet recycled is recycled. currentBitmap may still point at one,
 		// which is why onDraw checks isRecycled.
 		Iterator<String> it = adBitmapList.keySet().iterator();
 		while (it.hasNext()) 
 		{
 			String path = it.next();
 			Bitmap tempBitmap = adBitmapList.get(path);
 			if (tempBitmap != null&&!tempBitmap.isRecycled()) 
 			{
 				tempBitmap.recycle();
 			}
 		}
 		adBitmapList.clear();
     }
     
     
     
     @Override
     public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
     {
          // The incoming specs are ignored; the view always takes the size of the current image.
          setMeasuredDimension(viewWidth, viewHeight);
     }
     
     @Override
     public void onDraw(Canvas canvas) 
     {
          super.onDraw(canvas);
          if (currentBitmap != null&&!currentBitmap.isRecycled()) 
          {
             // Drawn unscaled at the top-left, since AdThread already scaled it to viewWidth by
             // viewHeight.
             canvas.drawBitmap(currentBitmap, 0f, 0f, null);
          }
     }
     
     @Override
    public void onClick(View v) 
     {
    	// call browser to open url
    	 if(currentADweiqian==null)
    	 {
    		 return;
    	 }
    	 try
    	 {
        	 // Statistics and the click count come before the browser opens; an exception at any
        	 // step skips the rest, including hiding the view.
        	 new AdStatisticsLib(currentADweiqian).sendRequest("click", ad_type, currentADweiqian);
        	 if(mRecordLib!=null)
         	 {
         	  mRecordLib.insertData(ad_flag, 2);
         	 }
        	 // Marks the hosting player activity, when it is one, before the browser takes over.
        	 if(context instanceof CMPlayer)
        	 {
        		 ((CMPlayer)context).needResumeToStart=true;
        	 }
        	 if(context instanceof SystemPlayer)
        	 {
        		 ((SystemPlayer)context).needResumeToStart=true;
        	 }
        	 openAd();
        
        	 
        	 this.setVisibility(View.GONE);
    	 }
    	 catch(Exception e)
    	 {
    		 e.printStackTrace();
    	 }
		
	}
     
    class AdThread extends Thread
     {
    	  int flag=0;
          public AdThread(int flag)
          {
               this.flag = flag;
          }
          
          @Override
          public void run() 
          {
               // the current and the next ad may name the same image file: one download at a time
               synchronized (WeiqianImageView.this) {
               // The list URL depends on format and source; video ignores the source. A format and
               // source pair with no branch, such as banner with source 0, leaves adDataList as
               // the previous fetch left it.
               if(ad_flag == flag_ad_banner)
              {
            	   if(ad_type == type_of_mobo)
            	   {
            		   adDataList = WeiqianUtil.getWQAD(context, RecommendLib.mobo_ad_banner);
            	   }else if(ad_type == type_of_weiqian)
            	   {
            		   adDataList = WeiqianUtil.getWQAD(context, WeiqianUtil.requestUrl3);
            	   }else if(ad_type == type_of_welcome)
            	   {
            		   adDataList = WeiqianUtil.getWQAD(context, RecommendLib.mobo_welcome_ad_banner);
            	   }
            	   else if(ad_type == type_of_push)
            	   {
            		   adDataList = WeiqianUtil.getWQAD(context, RecommendLib.mobo_push_ad_banner);
            	   }
            	   
               }
               else if(ad_flag == flag_ad_chaping)
               {
            	   if(ad_type == type_of_mobo)
              	   {
            		   adDataList = WeiqianUtil.getWQAD(context, RecommendLib.mobo_ad_chaping);
              	   }else if(ad_type == type_of_weiqian)
            	   {
            		   adDataList = WeiqianUtil.getWQAD(context, WeiqianUtil.requestUrl2);
            	   }else if(ad_type == type_of_welcome)
            	   {
            		   adDataList = WeiqianUtil.getWQAD(context, RecommendLib.mobo_welcome_ad_chaping);
            	   }
            	   else if(ad_type == type_of_push)
            	   {
            		   adDataList = WeiqianUtil.getWQAD(context, RecommendLib.mobo_push_ad_chaping);
            	   }
            	   
               }
               else if(ad_flag == flag_ad_video)
               {
            	   adDataList = WeiqianUtil.getWQAD(context, WeiqianUtil.requestUrl1);
               }
               // An empty or null list leaves both slots and the size unchanged.
               if(adDataList != null&&adDataList.size() > 0)
               {
            	   ADweiqian ad = adDataList.get(0);
            	   
	               // The local file is named from the url's hashCode plus ".png", and the returned
	               // path doubles as the cache key.
	               String imgadPath = WeiqianUtil.downloadImg(ad.url, ad.url.hashCode()+".png", context);
	               Bitmap bm=adBitmapList.get(imgadPath);
	               // A cached bitmap is reused unless release has recycled it; otherwise it is
	               // decoded from the file again.
	               if(bm==null||bm.isRecycled())
	               {
	            	   bm = WeiqianUtil.getBitmapByPath(imgadPath);
	               }
	               
	               //调整宽高比例
	               if(bm != null)
	               {
		               viewWidth = bm.getWidth();
		               viewHeight = bm.getHeight();
	                   // Width is capped by screenHeight and height by screenWidth, as the player
	                   // runs in landscape. The image's own width to height ratio is kept.
	                   if(viewWidth>Global.screenHeight)
	                   {
	                   	   viewHeight=viewHeight*Global.screenHeight/viewWidth;
	                   	   viewWidth=Global.screenHeight;
	                   }
	                   if(viewHeight>Global.screenWidth)
	                   {
	                   	viewWidth=viewWidth*Global.screenWidth/viewHeight;
	                   	viewHeight=Global.screenWidth;
	                   }
	               }
	                bm = Global.getScaledBitmap(bm,viewWidth,viewHeight);
	               
	               adBitmapList.put(imgadPath, bm);
	               // The current ad is measured, counted and reported from this thread; the
	               // drawing itself is left to the handler.
	               if(flag == flag_download_current)
	               {
	                 	currentBitmap = bm;
	                 	currentADweiqian=ad;
	                 	if (currentBitmap != null) 
      					{
	                 		measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
						}
	                 //统计	
	                
	                new AdStatisticsLib(currentADweiqian).sendRequest("show", ad_type, ad);
	                // The Handler binds to the looper of the thread that built this view, so the
	                // redraw runs there and not on this download thread.
	                mHandler.sendEmptyMessage(0);
	                if(mRecordLib!=null)
	                {
	                 mRecordLib.insertData(ad_flag, 1); 
	                }
	               }
	               else if(flag == flag_download_next)
	               {
	            	    nextBitmap = bm;
	            	    // Stored only; it is drawn when initAddView promotes it.
	            	    nextADweiqian=ad;
	            	    // A prefetched ad sends its show when initAddView makes it the current ad.
	            	    if(!hasInited)
	            	    {
	            	    	hasInited=true;
	            	    }
	            	  
	               }
	              
                }
               
               }
          }
     }
     
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Switching to GONE and back requests a new layout, so the new image size takes effect
			// before the redraw.
			if(!isClosed)
			{
				
                WeiqianImageView.this.setVisibility(View.GONE);
                WeiqianImageView.this.setVisibility(View.VISIBLE);
				WeiqianImageView.this.invalidate();
			
			 
			}
		}
	};
	
	/**
	 * 启动微钱ad浏览器
	 */
    public void openAd() 
    {
    	try
    	{
    		// clickUrl is opened in the named browser component; the fallback intent has no
    		// component, so the system picks the app.
    		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(currentADweiqian.clickUrl));
    		ComponentName componentName = new ComponentName(packageName, className);
    		it.setComponent(componentName); 
    		context.startActivity(it);
    	}
    		catch(Exception e)
    	{
    			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(currentADweiqian.clickUrl));
    			context.startActivity(it);
    	}
		
	}

	/**
	 * Set true after the first next-ad download.
	 */
	boolean hasInited=false;
}
