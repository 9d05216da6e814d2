/*
 * Sends ad tracking requests for one ad when it is shown or clicked. sendRequest first fires the
 * ad's own beacon URLs for that action, then builds a statistics URL from the action, a type
 * string derived from ad_type and the ad's image url. Each request runs on its own ViewerTimer
 * thread, so callers never wait for the network. Only the actions "click" and "show" send
 * anything.
 */
package com.talrolio.android.nil.x86.weiqian;

import com.talrolio.android.recommend.lib.RecommendLib;

public class AdStatisticsLib {
	/**
	 * The ad whose beacon list show() and click() walk; sendRequest does nothing while it is null.
	 */
	ADweiqian mADweiqian=null;

	public AdStatisticsLib(ADweiqian adData)
	{
		mADweiqian=adData;
	}

	/**
	 * 
	 * @param action 用户动作（click/show）
	 * @param ad_type ad_type 类型(1, mobo播放广告 2, 微钱广告 3, mobo欢迎页广告 4, mobo推送广告)
	 * @param ad
	 */
	public void sendRequest(String action,int ad_type,ADweiqian ad)
	{
		// The ad argument only supplies the url for the statistics request; the beacons always
		// come from the constructor's ad.
		if(mADweiqian!=null&&!"".equals(action))
		 {
			// Beacons fire before the statistics request is built, and any other non-empty action
			// returns here without sending anything.
			if(action.equals("click"))
	         {
	        	 click();
	         }
	         else if(action.equals("show"))
	         {
	        	 show(); 
	         }
			 else
			 {
				 return;
			 }
			 // For example, ad_type 2 maps to "type_weiqian", and any value outside 1 to 4 keeps
			 // "type_mobo_default".
			 String type="type_mobo_default";
			 if(ad_type==WeiqianImageView.type_of_mobo)
			 {
				 type="type_mobo_play";
			 }
			 else if(ad_type==WeiqianImageView.type_of_weiqian)
			 {
				 type="type_weiqian";
				 
			 }
			 else if(ad_type==WeiqianImageView.type_of_welcome)
			 {
				 type="type_mobo_welcome";
			 }else if(ad_type==WeiqianImageView.type_of_push)
			 {
				 type="type_mobo_push";
			 }else
			 {
				 type="type_mobo_default";
			 }
			
				 timeStatistics(action, type, ad.url);
			 
		 }
	}
	
	 private void timeStatistics(String action, String type, String targetUrl) {
			
			if (targetUrl != null) {
				// ad_id joins the url's hashCode with the type, e.g. "-1234_type_weiqian"; the
				// hashCode may be negative.
				String url = RecommendLib.mobo_ad_visit_address
						+ "?method=ad_statistics&action=" + action + "&type="
						+ type + "&ad_id=" + targetUrl.hashCode() + "_" + type
						+ "&ad_address=" + targetUrl;
				new ViewerTimer(url, 0).start();
			}
		}
	 
	  private void show()
	  {
	  	  
	  	  if(mADweiqian.beaconList==null)
	  	  {
	  		  return;
	  	  }
	  	  
		   // Every beacon whose type is "view" gets its own thread, delayed by that beacon's
		   // notifyTime in milliseconds.
		   for(int i=0;i<mADweiqian.beaconList.size();i++)
	       {
			    Beacon tempBeacon=mADweiqian.beaconList.get(i);
			   	if(tempBeacon.type!=null&&tempBeacon.type.equals("view"))
			   	{
			   		new ViewerTimer(tempBeacon.url,tempBeacon.notifyTime).start();
			   	}
	        }	       
	       
	  }
	  
	  private void click()
	    {
	    	  String url=null;
	    	  // Any exception while walking the beacons is printed, which ends the loop; beacons
	    	  // already started still run.
	    	  try
	    	  {
	    		  
	    		  
			       for(int i=0;i<mADweiqian.beaconList.size();i++)
			       {
			    	  Beacon tempBeacon=mADweiqian.beaconList.get(i);
			    	  if(tempBeacon.type.equals("click"))
				   	  {
				   		url=tempBeacon.url;
				   	  }
				   	  // A click URL found for this beacon is sent once, then cleared so later
				   	  // beacons in the list do not send it again.
				   	  if(url!=null)
				   	  {
					   		new ViewerTimer(url,0).start();
					   		url=null;
				   	  }
			       }
			    	  
					
	    	  }
	    	  catch(Exception e)
	    	  {
	    		  e.printStackTrace();
	    	  }
	    }
	  
	  /**
	   * One background request: it waits delay milliseconds when delay is positive, then passes
	   * the url to WeiqianUtil.getData.
	   */
	  class ViewerTimer extends Thread
	    {
	    	  String url;
	    	  int delay=0;
	    	  public ViewerTimer(String url,int delay)
	    	  {
	    		this.url=url;  
	    		this.delay=delay;
	    	  }
	    	  
	    	  @Override
			public void run() 
	    	  {
	    		  try
	    		  {
	    			  if(delay>0)
	    			  {
					      Thread.sleep(delay);
	    			  }
					  WeiqianUtil.getData(url);
	    		  }
	    		  catch (InterruptedException e) 
	    		  {
					 // An interrupt during the wait skips the request.
					 e.printStackTrace();
				  }
	    	  }
	    }
	  

}
