/*
 * Supplies a list of media folders to an Android list view: setData copies the incoming
 * MediaLibItem entries while dropping any whose path is already present, and getView fills a
 * reused row with up to four thumbnails, the name, the path, a formatted summary and the type
 * list. Each MediaLibItem builds its figures in init by scanning the keys of
 * MediaLibrary.mediaHashMap for files under its folder, so init has to run before the adapter
 * shows the item. The green row follows the position field, which setSelectPosition sets before
 * asking for a redraw. The Context sits in a static field that init also reads.
 */
package com.talrolio.android.nil.x86;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrolio.android.nil.x86.library.MediaLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MediaLibAdapter extends BaseAdapter {
  /**
   * Static, so it holds the Context of the most recently built adapter; MediaLibItem.init passes
   * it on when loading thumbnails from local storage, so it is null if init runs before any
   * adapter exists.
   */
  static Context context = null;
  LayoutInflater inflater = null;
  ArrayList<MediaLibItem> dataList = new ArrayList<MediaLibItem>();
  TextView tv1, tv2, tv3, tv4;
  /**
   * Read only in pad landscape mode, where it picks the background drawable of each row,
   * independently of position.
   */
  int selectedIndex = 0; // 点亮背景的index

  MyComparator mMyComparator = null;
  ImageView[] thumbs;
  ImageView arrowImg;

  public MediaLibAdapter(Context con) {
    context = con;
    mMyComparator = new MyComparator();
    inflater = LayoutInflater.from(con);
  }

  /**
   * A null argument leaves the current contents untouched. Otherwise dataList is rebuilt, and for
   * duplicate paths only the first occurrence is kept; for example paths A, B, A become A, B. It
   * does not call notifyDataSetChanged.
   */
  public void setData(ArrayList<MediaLibItem> tempList) {
    if (tempList == null) {
      return;
    }
    dataList.clear();
    ArrayList<MediaLibItem> list = new ArrayList<MediaLibItem>();
    list.addAll(tempList);
    for (int i = 0; i < list.size(); i++) {

      if (hasContained(list.get(i)) == false) {
        dataList.add(list.get(i));
      }
    }
  }

  /**
   * Linear scan of dataList by exact path equality, so setData costs quadratic time in the list
   * size; the + "" turns a null stored path into the text "null" before comparing.
   */
  boolean hasContained(MediaLibItem tempItem) {
    String tmpTitle = tempItem.path;

    for (int i = 0; i < dataList.size(); i++) {
      MediaLibItem item = dataList.get(i);
      String title = item.path + "";
      if (tmpTitle.equals(title)) {
        return true;
      }
    }

    return false;
  }

  public boolean hasData() {
    if (dataList == null || dataList.size() == 0) {
      return false;
    }
    return true;
  }

  public void setSelectIndex(int index) {
    selectedIndex = index;
  }

  public int getCount() {
    return dataList.size();
  }

  public Object getItem(int arg0) {
    return null;
  }

  public long getItemId(int arg0) {
    return 0;
  }

  RelativeLayout bg = null;
  RelativeLayout mediaLayoutBg = null;

  /**
   * -1 means no row is highlighted; getCurrnetItem then returns null, as it does for any index at
   * or past the end of dataList.
   */
  int position = -1;
  String detail = "";

  public void setSelectPosition(int position) {
    this.position = position;
    notifyDataSetChanged();
  }

  public int getSelectPosition() {
    return position;
  }

  public MediaLibItem getCurrnetItem() {
    if (position >= 0 && position < dataList.size()) {
      return dataList.get(position);
    }
    return null;
  }

  /**
   * Reuses arg1 when the list view supplies a recycled row and inflates a new one otherwise; for
   * an index at or past the end of dataList the row is returned without being filled.
   */
  public View getView(int arg0, View arg1, ViewGroup arg2) {
    if (arg1 == null) {
      arg1 = inflater.inflate(R.layout.media_dir_adapter, null);
    }
    if (arg0 >= dataList.size() || dataList == null) {

    } else {

      // The selected row gets opaque green (alpha FF); every other row is reset to transparent so
      // a recycled row does not keep an old highlight.
      if (arg0 == position) {
        arg1.setBackgroundColor(0xFF00FF00);
      } else {
        arg1.setBackgroundColor(context.getResources().getColor(
            R.color.transparent));
      }
      // Child views are looked up again on every call, and the tv and thumbs fields end up
      // pointing at the views of the row bound last.
      thumbs = new ImageView[4];
      thumbs[0] = (ImageView) arg1.findViewById(R.id.media_file_thumb1);
      thumbs[1] = (ImageView) arg1.findViewById(R.id.media_file_thumb2);
      thumbs[2] = (ImageView) arg1.findViewById(R.id.media_file_thumb3);
      thumbs[3] = (ImageView) arg1.findViewById(R.id.media_file_thumb4);
      tv1 = (TextView) arg1.findViewById(R.id.media_file_tv1);
      tv2 = (TextView) arg1.findViewById(R.id.media_file_tv2);
      tv3 = (TextView) arg1.findViewById(R.id.media_file_tv3);
      tv4 = (TextView) arg1.findViewById(R.id.media_file_tv4);
      bg = (RelativeLayout) arg1.findViewById(R.id.media_file_layout1);
      arrowImg = (ImageView) arg1.findViewById(R.id.media_file_img2);

      // The arrow is hidden only for a pad in landscape orientation and shown in every other case.
      if (Global.isPad == true
          && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        arrowImg.setVisibility(View.GONE);
      } else {
        arrowImg.setVisibility(View.VISIBLE);
      }

      /** pad上横屏时增加背景 */
      mediaLayoutBg = (RelativeLayout) arg1.findViewById(R.id.media_dir_layout);
      // In pad landscape the row whose index equals selectedIndex gets pad_list_bg and all others
      // get pad_list_bg_selected; in other modes this background is not touched, so a recycled row
      // keeps what it had.
      if (Global.isPad == true
          && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        if (selectedIndex == arg0) {
          mediaLayoutBg.setBackgroundResource(R.drawable.pad_list_bg);
        } else {
          mediaLayoutBg
              .setBackgroundResource(R.drawable.pad_list_bg_selected);
        }
      }

      MediaLibItem tempItem = dataList.get(arg0);

      // The tag is the folder path followed by ";1", for example "/sdcard/Movies;1".
      arg1.setTag(tempItem.path + ";" + 1);

      int index = 0;

      // find thumb
      if (tempItem.thumbList != null && tempItem.thumbList.size() > 0) {
        for (index = 0; index < tempItem.thumbList.size(); index++) {
          thumbs[index].setImageBitmap(tempItem.thumbList.get(index));
        }

        if (tempItem.thumbList.size() < 4) {
          for (int i = tempItem.thumbList.size(); i < 4; i++) {
            thumbs[i].setImageBitmap(null);
          }
        }
        bg.setBackgroundResource(R.drawable.media_file_thumb);

      } else {

        // With no thumbnails, all four slots are cleared and the empty frame drawable is used
        // instead.
        for (index = 0; index < 4; index++) {
          thumbs[index].setImageBitmap(null);
        }
        bg.setBackgroundResource(R.drawable.media_file_thumb_null);
      }
      tv1.setText(tempItem.name + "");
      tv2.setText(tempItem.path + "");
      // The resource format string receives the child count, the formatted total duration and the
      // formatted total size, in that order.
      detail = String.format(context.getResources().getString(
          R.string.media_file_message), tempItem.childrenCount,
          tempItem.totalDuration, tempItem.totalSize);
      tv3.setText(detail);
      tv4.setText(tempItem.types + "");

    }
    return arg1;
  }

  /**
   * Orders items by name, ignoring case. If either item is null the result is 0, and a null name
   * is compared as the text "null".
   */
  public static class MyComparator implements Comparator<MediaLibItem> {

    public int compare(MediaLibItem object1, MediaLibItem object2) {
      int flag = 0;

      if (object1 != null && object2 != null) {
        String title1 = object1.name + "";
        String title2 = object2.name + "";
        flag = title1.compareToIgnoreCase(title2);
      }

      return flag;
    }

  }

  /**
   * Holds one folder's summary for a row; every field except path and name is filled by init from
   * the media map.
   */
  public static class MediaLibItem {
    String path = "";
    String name = "";
    int childrenCount;
    String totalDuration = "";
    String totalSize = "";
    String types = "";
    HashSet<String> typeList = new HashSet<String>();
    ArrayList<Bitmap> thumbList = new ArrayList<Bitmap>();
    boolean hasInited = false;

    public MediaLibItem() {

    }

    /**
     * Returns at once for null, empty or slash-free input. The name is the text after the last
     * slash, so "/sdcard/Movies" gives "Movies". Scanning only continues if the path is an
     * existing directory whose listing is not null.
     */
    public void init(String path) {
      if (path == null || "".equals(path) || path.contains("/") == false) {
        return;
      }
      name = path.substring(path.lastIndexOf("/") + 1);
      this.path = path;

      File file = new File(path);
      if (false == file.exists() || false == file.isDirectory()) {
        return;
      }
      File[] tempFiles = file.listFiles();
      if (tempFiles == null) {
        return;
      }
      // The lists and the types text are reset before the scan. Duration and size are summed
      // locally and only copied to the fields after the loop ends.
      typeList.clear();
      thumbList.clear();
      long totalduration = 0;
      long totalsize = 0;
      types = "";
      if (MediaLibrary.mediaHashMap == null) {
        return;
      }

      Set keys = MediaLibrary.mediaHashMap.keySet();
      Iterator it = keys.iterator();
      int i = 0;

      if (it != null) {
        try {
          while (it.hasNext()) {
            String name = (String) it.next();
            // Matches keys with or without a "/mnt" prefix. For "/mnt/sdcard/Movies", keys under
            // "/mnt/sdcard/Movies/" or "/sdcard/Movies/" count; for "/sdcard/Movies", keys under
            // "/sdcard/Movies/" or "/mnt/sdcard/Movies/" count. The trailing separator keeps
            // "/sdcard/Movies2/a.mp4" out, while files in deeper subfolders still match.
            if (path.startsWith("/mnt")) {
              if (name.startsWith(path + File.separator)
                  || name.startsWith(path.replace("/mnt", "") + File.separator)) {

              } else {
                continue;
              }
            } else {
              if (name.startsWith(path + File.separator)
                  || name.startsWith("/mnt" + path + File.separator)) {

              } else {
                continue;
              }
            }

            // get type info
            if (name.contains(".")) {
              // The extension is the text after the last dot, with its case kept ("clip.MP4" gives
              // "MP4"); the set drops repeats.
              typeList.add(name.substring(name.lastIndexOf(".") + 1));
            }

            childrenCount++;
            MediaLibrary.MediaItem mediaItem = MediaLibrary.mediaHashMap.get(name);

            // add thumbnail (最多只有4个)
            if (i < 4) {
              Bitmap tempBitmap = null;
              // to find thumbnail
              boolean isMusic = false;
              // mp3 and ogg files always get a thumbnail lookup, others only when
              // Setting.createThumb is on, and the rest get GridAdapter.normalBg. If both lookups
              // return null, null is added and getView shows an empty slot.
              if (name.toLowerCase().endsWith("mp3")
                  || name.toLowerCase().endsWith("ogg")) {
                isMusic = true;
              }

              if (Setting.createThumb || (isMusic == true)) {
                tempBitmap = GridAdapter.getBitmapByPath(
                    MediaLibrary.getThumbPath(name), isMusic, null);
                if (tempBitmap == null) {
                  tempBitmap = MediaLibrary.getThumbPathFromLocal(name,
                      context);
                }
                thumbList.add(tempBitmap);
              } else {
                thumbList.add(GridAdapter.normalBg);
              }
            }
            // Counts every matching key, not only those that produced a thumbnail, which is what
            // stops thumbnail loading after four.
            i++;
            // A key with no MediaItem still raises childrenCount but adds nothing to the totals.
            if (mediaItem != null) {
              totalsize = totalsize + mediaItem.fileSize;
              totalduration = totalduration + mediaItem.videoFullTime;
            }
          }// end while
          // These run only if the loop finishes; an exception skips them and leaves the previous
          // duration and size text.
          totalDuration = MainActivity.formatTime(totalduration);
          totalSize = MainActivity.formatFileSize(totalsize);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Joins the extensions in HashSet order with a comma after each, so {mp4, avi} gives
        // "mp4,avi," or "avi,mp4,".
        if (typeList.size() > 0) {
          Object[] tempList = typeList.toArray();
          for (i = 0; i < tempList.length; i++) {
            types = types + tempList[i] + ",";
          }
        }
      }

    }
  }
}
