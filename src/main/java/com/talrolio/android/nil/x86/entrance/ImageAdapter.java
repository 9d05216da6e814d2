/*
 * Feeds a gallery with thumbnails of media items, each drawn with a faded mirror image beneath it.
 * The thumbnail comes from GridAdapter.getBitmapByPath, then from MediaLibrary's local thumbnail,
 * then from a bundled default or music picture. reflectionList and shaderList hold one cached
 * bitmap per item position and are sized to the item list by the constructor and setData.
 * releaseBitmap recycles the bitmaps outside a window of positions, along with the matching
 * entries in GridAdapter.mBitmapTable. Each view is tagged with the file path and a size,
 * resolution and duration summary.
 */
package com.talrolio.android.nil.x86.entrance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talrolio.android.nil.x86.Global;
import com.talrolio.android.nil.x86.GridAdapter;
import com.talrolio.android.nil.x86.MainActivity;
import com.talrolio.android.nil.x86.R;
import com.talrolio.android.nil.x86.Setting;
import com.talrolio.android.nil.x86.library.MediaLibrary;
import com.talrolio.android.nil.x86.library.OS;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    String currentPath="";
    
    private List<MediaLibrary.MediaItem> itemList=null;
    
    private GalleryFlow mGalleryFlow;
    
    
    Bitmap defaultBitmap=null;
    Bitmap musicBitmap=null;
    /**
     * Full paths in item order. This list is filled only by setData, so until setData is called
     * releaseBitmap frees nothing from GridAdapter.mBitmapTable.
     */
    ArrayList<String> pathList=new ArrayList<String>();
    

    public ImageAdapter(Context c,List<MediaLibrary.MediaItem> itemList) {
        mContext = c; 
        this.itemList=itemList;
        
        
        defaultBitmap=BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mobo_video_default);
        musicBitmap=BitmapFactory.decodeResource(mContext.getResources(), R.drawable.player_music_bg);
        
        // Null slots are placeholders, so createReflectedImages can get and set by position
        // without growing the lists.
        if(itemList!=null){
        	for(int i=0;i<itemList.size();i++){
        		reflectionList.add(null);
        		shaderList.add(null);
        	}
        }
    }
    
    public void setCurrentPath(String currentPath){
    	this.currentPath=currentPath;
    }
    
    public void setGalleryFlow(GalleryFlow mGalleryFlow){
    	this.mGalleryFlow=mGalleryFlow;
    }
    
    public void setData(List<MediaLibrary.MediaItem> itemList){
    	// A null or empty list is ignored, and the current items stay shown.
    	if(itemList==null||itemList.size()==0)return;
    	
    	// Recycles every cached bitmap before the lists are cleared. (-1, -1) keeps nothing,
    	// because no index is both above and below -1.
    	releaseBitmap(-1, -1);
    	this.reflectionList.clear();
    	this.shaderList.clear();
    	this.pathList.clear();
    	this.itemList=itemList;
    	
    	if(itemList!=null){
        	for(int i=0;i<itemList.size();i++){
        		reflectionList.add(null);
        		shaderList.add(null);
        		
        		pathList.add(itemList.get(i).filefullpath);
        	}
        }
    }
    
    
    
	@Override
	public int getCount() {		
		return itemList==null?0:itemList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the MediaItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	// Recycles every cached bitmap outside the open range (start, end)
	public void releaseBitmap(int start,int end){
		for(int i=0;i<reflectionList.size();i++){
			// Example: start 3 and end 7 keep indexes 4, 5 and 6 and free the rest.
			if(i>start&&i<end)continue;
			
			Bitmap temp=reflectionList.get(i);
			if(temp!=null&&!temp.isRecycled()){
				temp.recycle();
				reflectionList.set(i, null);
			}
		}
		for(int i=0;i<shaderList.size();i++){
			
			if(i>start&&i<end)continue;
			
			Bitmap temp=shaderList.get(i);
			if(temp!=null&&!temp.isRecycled()){
				temp.recycle();
				shaderList.set(i, null);
			}
		}
		if(GridAdapter.mBitmapTable!=null){
		for(int i=0;i<pathList.size();i++){
			if(i>start&&i<end)continue;
			
			Bitmap temp=GridAdapter.mBitmapTable.get(pathList.get(i));
			// Removing the key after recycling stops the table from handing out a recycled bitmap.
			if(temp!=null&&!temp.isRecycled()){
				temp.recycle();
				
				GridAdapter.mBitmapTable.remove(pathList.get(i));
			}
		}
		}
	}
	
	/**
	 * Scratch fields for the item being built; the per-position lists hold the lasting references.
	 */
	Bitmap reflectionImage=null;
	Bitmap bitmapWithReflection=null;
	public ArrayList<Bitmap> reflectionList=new ArrayList<Bitmap>();
	public ArrayList<Bitmap> shaderList=new ArrayList<Bitmap>();
	public ImageView createReflectedImages(String filePath,int position) {
		
		ImageView temp=null;
		
		try {
		
			Bitmap originalImage=null;
			String tempPath=""+itemList.get(position).filefullpath;		
	        
			boolean isMusic=false;
			
			// Music is detected from the item's own path, not from filePath, and only by an mp3 or
			// ogg ending.
			if(tempPath.toLowerCase().endsWith("mp3")||tempPath.toLowerCase().endsWith("ogg")){
				isMusic=true;
			}
			
			if(Setting.createThumb){
				originalImage=GridAdapter.getBitmapByPath(filePath, isMusic, mHandler);
				
				if(originalImage==null){
					originalImage=MediaLibrary.getThumbPathFromLocal(itemList.get(position).filefullpath, mContext);
				}
	        }
			
			// Either fallback leaves originalImage non-null, so the sizes below can always be
			// read.
			if(originalImage==null)
				originalImage=isMusic?musicBitmap:defaultBitmap;
	        
	        int width = originalImage.getWidth();
	        int height = originalImage.getHeight();
	        
	        Matrix matrix = new Matrix();
	        // Flipping the y-axis turns the bottom slice upside down, making it a mirror image.
	        matrix.preScale(1, -1);
	        
	        OS.printD("createReflectedImages originalImage w="+width+",h="+height+";");
	        
	        reflectionImage=reflectionList.get(position);
	        // A cached reflection is always recycled here, so the check below passes and the
	        // reflection is rebuilt on every call. Example: a 200-pixel-high thumbnail gives rows
	        // 140 to 199, a 60-row strip.
	        if(reflectionImage != null && !reflectionImage.isRecycled()) {
	        	reflectionImage.recycle();
	        }
	        if(reflectionImage == null || reflectionImage.isRecycled()) {
	        	reflectionImage = Bitmap.createBitmap(originalImage, 0, (int) (height*0.7f), width, (int) (height*0.3f), matrix, false);
	        	reflectionList.set(position, reflectionImage);
			}
	        
	        bitmapWithReflection = shaderList.get(position);
			// The composite bitmap is reused only when it matches the new size. For a
			// 200-pixel-high source that size is 260 rows, the original plus 30 percent.
			if(bitmapWithReflection == null || bitmapWithReflection.isRecycled()
					|| bitmapWithReflection.getWidth() != width
					|| bitmapWithReflection.getHeight() != (int) (height + height * 0.3f)) {
				bitmapWithReflection = Bitmap.createBitmap(width, (int) (height + height * 0.3f), 
						Bitmap.Config.ARGB_8888);
				shaderList.set(position, bitmapWithReflection);
			}
			
			int destheight=(int) (height + height * 0.3f);
			Canvas canvas = new Canvas(bitmapWithReflection);
			canvas.drawBitmap(originalImage, 0, 0, null);
			// The reflection starts one row below the original, at y = height + 1.
			canvas.drawBitmap(reflectionImage, 0, height + 1, null);
			
			
			Paint paint = new Paint();
			// Alpha runs from 0x75 at the original's bottom edge to 0 at the composite's bottom,
			// so the reflection fades out downward.
			LinearGradient shader = new LinearGradient(0, height, 0,
					bitmapWithReflection.getHeight() + 1, 0x75ffffff, 0x00ffffff,
					Shader.TileMode.CLAMP);
			paint.setShader(shader);
			// Set the Transfer mode to be porter duff and destination in
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			// Draw a rectangle using the paint with our linear gradient
			canvas.drawRect(0, height+1, width, bitmapWithReflection.getHeight(), paint);
			
			

			temp = new ImageView(mContext);
			BitmapDrawable bd=new BitmapDrawable(bitmapWithReflection);
			bd.setAntiAlias(true);
			temp.setImageDrawable(bd);
			
			// Sizes the view to a third of the screen width and keeps the composite's aspect ratio
			// using integer math. Example: a screen 720 wide and a bitmap 200 by 260 give w 240
			// and h 260*240/200 = 312. Without a screen size, a fixed 150 by 140 is used.
			if(Global.screenHeight!=0&&Global.screenWidth!=0){
				int w=Global.screenWidth*1/3;
				int h=(int) (destheight*w/width);
				
				temp.setLayoutParams(new Gallery.LayoutParams(w, h));
			}else{
				temp.setLayoutParams(new Gallery.LayoutParams(150, 140));
			}
			temp.setScaleType(ImageView.ScaleType.FIT_XY);
			
		} catch (Error e){
			temp=null;
		}

		return temp;
	}
	

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       
    	// Positions past the end of the list get a plain View, reusing convertView when one is
    	// passed in.
    	if(position>=itemList.size()){
    		
    		if(convertView==null){
    			convertView=new View(mContext);
    		}
    		
    	}else{
        	MediaLibrary.MediaItem temp=itemList.get(position);
        	
        	// Real items always get a freshly built view, and convertView is not reused for them.
        	View tempView=createReflectedImages(MediaLibrary.getThumbPath(temp.filefullpath),position);
        	if(tempView==null){
        		convertView=new ImageView(mContext);
        	}else{
        		tempView.setTag(temp.filefullpath);
        
        		String msg="";
        		if(temp.resolution==null){
        			msg=MainActivity.formatFileSize(temp.fileSize)+" "+MainActivity.formatTime(temp.videoFullTime);
        		}else{
        			msg=MainActivity.formatFileSize(temp.fileSize)+" "+temp.resolution+" "+MainActivity.formatTime(temp.videoFullTime);
        		}
        		tempView.setTag(R.id.a_titleinfo, msg);
        		
        		tempView.setBackgroundResource(0);        		
        		convertView=tempView;  
        	}        	

        }

        return convertView;
    }
    
    /**
     * Passed to GridAdapter.getBitmapByPath. Any message it receives rebinds the gallery, so its
     * views are built again.
     */
    Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
		}
    	
    };

    

}
