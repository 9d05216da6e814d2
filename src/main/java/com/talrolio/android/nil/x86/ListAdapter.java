/*
 * Backs a file-browser list whose rows are either media entries or plain files and folders.
 * setList replaces the rows and clears the multi-select set, and each getView call inflates a
 * fresh row. Media rows show a play-progress bar, a time, size and resolution line, a thumbnail
 * and an optional multi-select checkbox that records paths in selectedMaps. Plain-file rows show a
 * checkbox that adds or removes the path in MediaLibrary.mediaPath, which is static state shared
 * with the rest of the app. mHandler is handed to the thumbnail loader, so a later message makes
 * the list rebuild its rows.
 */
package com.talrolio.android.nil.x86;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrolio.android.nil.x86.library.MediaLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ListAdapter extends BaseAdapter
{
    Context context;
    /**
     * Static, so it is shared by every adapter instance: setChangedListener on any instance
     * replaces the listener for all of them.
     */
    static ScanFileActivity.CheckChangedListener mCheckChangedListener = null;
    String currentPath = "";
    /**
     * Handles the plain-file row checkbox, whose tag is the row's path string (set in getView).
     * Checking adds the path to MediaLibrary.mediaPath and unchecking takes it out again.
     */
    CompoundButton.OnCheckedChangeListener checklistener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (buttonView.getTag() != null)
            {
                // The outer listener gets the new check state before the library list is changed.
                if (mCheckChangedListener != null)
                {
                    mCheckChangedListener.onChanged(isChecked);
                }
                String path = new StringBuilder(buttonView.getTag().toString()).toString();

                if (isChecked)
                {
                    if (MediaLibrary.mediaPath == null)
                    {
                        MediaLibrary.mediaPath = new ArrayList<String>();
                    }

                    //add
                    if (!MediaLibrary.encryptMap.containsKey(path)
                            && !MediaLibrary.mediaPath.contains(path)
                            && !MediaLibrary.compareDirectory(new File(path))
                            )
                    {
                        MediaLibrary.mediaPath.add(path);
                    }

                } else
                {
                    if (MediaLibrary.mediaPath != null)
                    {
                        //remove
                        if (!MediaLibrary.mediaPath.remove(path))
                        {
                            MediaLibrary.delete(new File(path));
                        }
                    }
                }
            }
        }
    };

    /**
     * getCurrentPath does not read this field; it derives the path from the first row.
     */
    public void setCurrentPath(String path)
    {
        currentPath = path;
    }

    public void setChangedListener(ScanFileActivity.CheckChangedListener checkChangedListener)
    {
        mCheckChangedListener = checkChangedListener;
    }

    /**
     * setList copies the caller's elements into this list instead of keeping the caller's list.
     */
    ArrayList<ListItem> list = new ArrayList<ListItem>();
    /**
     * When true, media rows show their multi-select checkbox.
     */
    boolean needSelected = false;
    /**
     * Used as a set: the keys are the paths of checked media rows and the values are always null.
     */
    HashMap<String, Object> selectedMaps = new HashMap<String, Object>();
    /**
     * Index of the row drawn with a green background; -1 means no row is highlighted.
     */
    int position = -1;

    /**
     * Also drops every multi-select choice. It does not notify observers itself.
     */
    public void setList(ArrayList<ListItem> list)
    {
        if (this.list != null)
            this.list.clear();
        if (list != null)
            this.list.addAll(list);

        selectedMaps.clear();
    }

    /**
     * pPath is only filled in when getView builds a row, so this returns the empty default until
     * row 0 has been built; after that, an item "/sdcard/a.mp4" gives "/sdcard".
     */
    public String getCurrentPath()
    {
        return (list != null && list.size() > 0) ? list.get(0).pPath : null;
    }

    public void needSelected(boolean needed)
    {
        needSelected = needed;
    }

    /**
     * The order follows the HashMap's key order, not the list order.
     */
    public ArrayList<String> getSelectedItems()
    {
        ArrayList<String> resultList = new ArrayList<String>();
        if (selectedMaps != null)
        {
            Iterator<String> iterator = selectedMaps.keySet().iterator();
            while (iterator.hasNext())
            {
                String path = iterator.next();
                resultList.add(path);
            }
            return resultList;
        } else
            return resultList;
    }

    public ListAdapter(Context c)
    {
        context = c;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int arg0)
    {
        return null;
    }

    @Override
    public long getItemId(int arg0)
    {
        return 0;
    }

    /**
     * Notifies so the rows are rebuilt with the new highlight.
     */
    public void setSelectPosition(int position)
    {

        this.position = position;
        notifyDataSetChanged();
    }

    public int getSelectPosition()
    {
        return position;
    }

    public ListItem getCurrentItem()
    {
        // Position 0 counts as a selection here, matching the row that getView highlights when it
        // is selected.
        return (position >= 0 && position < list.size()) ? list.get(position) : null;
    }

    /**
     * convertView is never reused: every call builds a new row, and a position past the end of the
     * list gets an empty View. The parameter hides the field, so the highlight test compares it
     * with this.position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        if (position >= list.size())
        {
            view = new View(context);
        } else
        {
            view = getView(list.get(position), context);
            if (position == this.position)
                view.setBackgroundColor(Color.GREEN);
            else
                view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }
        return view;
    }

    /**
     * One row's data. getView uses type as follows: only 1 keeps the plain-file checkbox visible,
     * 3 and 4 show a size and a file icon, and any other value shows a modification date. pPath is
     * set when the row is built.
     */
    public static class ListItem
    {
        String name;
        String path;
        boolean isMedia;
        int type;
        String pPath = "";

        public ListItem(String n, String p, boolean m, int t)
        {
            name = n;
            path = p;
            isMedia = m;
            type = t;
        }
    }

    /**
     * Handles the media-row multi-select checkbox, whose tag is the whole ListItem; it keeps
     * selectedMaps in step with what is checked.
     */
    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            Object tag = buttonView.getTag();
            if (tag != null && tag instanceof ListItem)
            {
                ListItem listItem = (ListItem) tag;
                String path = listItem.path;

                if (isChecked)
                {
                    selectedMaps.put(path, null);
                } else
                {
                    selectedMaps.remove(path);
                }
            }
        }
    };
    /**
     * Created with no Looper argument, so it is bound to the thread that builds the adapter; any
     * message makes the list rebuild.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            notifyDataSetChanged();
        }
    };

    /**
     * Builds one row from the amedialist or afilelist layout, depending on isMedia.
     */
    public View getView(ListItem listItem, Context context)
    {
        View mMainView = null;

        boolean needInflate = false;

        File file = new File(listItem.path);
        // File.getParent returns null for a path that has no parent part.
        listItem.pPath = file.getParent();

        if (listItem.isMedia)
        {
            if (!needInflate)
            {
                LayoutInflater layout = LayoutInflater.from(context);
                mMainView = layout.inflate(R.layout.amedialist, null);
            }
            FrameLayout videoImg = (FrameLayout) mMainView
                    .findViewById(R.id.FrameLayout02);
            // The row tag is "path;type", for example "/sdcard/a.mp4;2".
            mMainView.setTag(new StringBuilder(listItem.path).append(";")
                    .append(listItem.type).toString());
            long totaltime = 0;
            long currentTime = 0;
            ImageView ivdefault = (ImageView) mMainView
                    .findViewById(R.id.ImageView03);
            if (ivdefault != null)
            {
                Drawable drawable = ivdefault.getDrawable();
                int drawableHeight = 0;
                if (drawable != null)
                {
                    // The default image's intrinsic height sets a square size for that image and
                    // the full height of the progress bar.
                    drawableHeight = drawable.getIntrinsicHeight();
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            drawableHeight, drawableHeight);
                    ivdefault.setLayoutParams(layoutParams);
                    ivdefault.setLayoutParams(new FrameLayout.LayoutParams(
                            drawableHeight, drawableHeight));
                }
                ImageView ivplaytime = (ImageView) mMainView
                        .findViewById(R.id.ivplaytime);
                float present = 0;
                if (MediaLibrary.mediaPlayTimeMap != null
                        && MediaLibrary.mediaPlayTimeMap
                        .containsKey(listItem.path))
                {
                    totaltime = MediaLibrary.mediaPlayTimeMap
                            .get(listItem.path).totalTime;
                    currentTime = MediaLibrary.mediaPlayTimeMap
                            .get(listItem.path).startTime;
                    // The bar width is startTime/totalTime of that height: 30000/120000 gives
                    // 0.25, so with a height of 100 the bar is 25 px wide. A zero total gives an
                    // empty bar.
                    if (totaltime != 0)
                        present = (float) MediaLibrary.mediaPlayTimeMap
                                .get(listItem.path).startTime / totaltime;
                    else
                        present = 0;
                }
                ivplaytime.setLayoutParams(new FrameLayout.LayoutParams(
                        (int) (present * drawableHeight), drawableHeight));
                TextView tvmname = (TextView) mMainView
                        .findViewById(R.id.tvname);
                tvmname.setText(listItem.name);
                TextView tvinfo = (TextView) mMainView
                        .findViewById(R.id.tvinfo);
                StringBuffer info = new StringBuffer();
                if (MediaLibrary.mediaHashMap != null
                        && MediaLibrary.mediaHashMap
                        .containsKey(listItem.path))
                {
                    MediaLibrary.MediaItem item = MediaLibrary.mediaHashMap
                            .get(listItem.path);
                    info.append(MainActivity.formatTime(currentTime) + "/");
                    // With no stored total time, the library item's videoFullTime is shown
                    // instead.
                    if (totaltime != 0)
                        info.append(MainActivity.formatTime(totaltime) + "  ");
                    else
                    {
                        totaltime = item.videoFullTime;
                        info.append(MainActivity.formatTime((item.videoFullTime))
                                + "  ");
                    }
                    // The size is appended only when a file format is known.
                    if (item.fileFormat != null)
                    {
                        info.append(MainActivity.formatFileSize(item.fileSize)
                                + "  ");
                    }
                    if (item.resolution != null)
                    {
                        info.append(item.resolution);
                    }
                    // A second tag, keyed by the layout id, stores the sound-track index, subtitle
                    // index and hasSubTitle, separated by newlines.
                    mMainView
                            .setTag(
                                    R.layout.amedialist,
                                    item.soundTrackSelectedIndex + "\n"
                                            + item.subtitleSelectedIndex + "\n"
                                            + String.valueOf(item.hasSubTitle));
                } else
                {
                    // Files with no library entry show their on-disk size, plus the total time
                    // when a play-time record gives one.
                    info.append(MainActivity.formatFileSize(file.length()));
                    if (totaltime != 0)
                    {
                        info.append("  " + MainActivity.formatTime(totaltime));
                    }
                }
                tvinfo.setText(info);
                ImageView imgthumb = (ImageView) mMainView
                        .findViewById(R.id.image_thumb);
                Bitmap newbmp = null;
                boolean isMusic = false;
                // The check is on the lower-cased path end without a dot, so "a.MP3" matches.
                // Music rows hide the video frame.
                if (listItem.path != null
                        && (listItem.path.toLowerCase().endsWith("mp3") || listItem.path
                        .toLowerCase().endsWith("ogg")))
                {
                    isMusic = true;
                    videoImg.setVisibility(View.GONE);
                } else
                {
                    videoImg.setVisibility(View.VISIBLE);
                }
                if (Setting.createThumb)
                {
                    newbmp = GridAdapter.getBitmapByPath(MediaLibrary.getThumbPath(listItem.path), isMusic, mHandler);
                    // The result is compared by reference with the default video bitmap. If they
                    // match, the lookup is retried with the "/mnt" prefix toggled:
                    // "/mnt/sdcard/a.mp4" becomes "/sdcard/a.mp4", and "/sdcard/a.mp4" becomes
                    // "/mnt/sdcard/a.mp4".
                    if (!isMusic && newbmp == GridAdapter.normalBg)
                    {
                        String path;
                        if (listItem.path.startsWith("/mnt"))
                            path = listItem.path.replaceFirst("/mnt", "");
                        else
                            path = "/mnt" + listItem.path;
                        newbmp = GridAdapter.getBitmapByPath(MediaLibrary.getThumbPath(path), isMusic, mHandler);
                    }
                    if (newbmp != null)
                    {
                        imgthumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else
                    {
                        // When both lookups return null, the thumbnail comes from
                        // MediaLibrary.getThumbPathFromLocal.
                        newbmp = MediaLibrary.getThumbPathFromLocal(
                                listItem.path, context);
                    }
                }
                // Falls back to the shared music or video default, which is also what shows when
                // thumbnails are turned off.
                if (newbmp == null)
                {
                    if (isMusic)
                        newbmp = GridAdapter.musicBg;
                    else
                        newbmp = GridAdapter.normalBg;
                }
                imgthumb.setImageBitmap(newbmp);
                CheckBox checkBox = ((CheckBox) mMainView.findViewById(R.id.check_box_media));
                checkBox.setTag(listItem);
                checkBox.setFocusable(false);
                // setChecked runs before the listener is attached to the freshly inflated box, so
                // restoring the state does not change selectedMaps.
                if (needSelected)
                {
                    checkBox.setVisibility(View.VISIBLE);
                    if (selectedMaps.containsKey(listItem.path))
                        checkBox.setChecked(true);
                    else
                        checkBox.setChecked(false);
                    checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                } else
                {
                    ((CheckBox) mMainView.findViewById(R.id.check_box_media)).setVisibility(View.GONE);
                }

            }
        } else // not a media file just a file
        {
            if (!needInflate)
            {
                LayoutInflater layout = LayoutInflater.from(context);
                mMainView = layout.inflate(R.layout.afilelist, null);
            }
            mMainView.setTag(new StringBuilder(listItem.path).append(";")
                    .append(listItem.type).toString());

            TextView tvnName = (TextView) mMainView.findViewById(R.id.tvfname);
            tvnName.setText(listItem.name);
            TextView tvnsize = (TextView) mMainView.findViewById(R.id.tvfsize);
            ImageView ivIcon = (ImageView) mMainView
                    .findViewById(R.id.imgvthumbnail);
            CheckBox mediaFileCheck = (CheckBox) mMainView
                    .findViewById(R.id.media_file_check);
            ImageView encyptImg = (ImageView) mMainView
                    .findViewById(R.id.file_encrypt);
            // Encrypted files show the encrypt image, and the checkbox is made INVISIBLE so it
            // keeps its space in the layout.
            if (MediaLibrary.encryptMap.containsKey(listItem.path))
            {
                encyptImg.setVisibility(View.VISIBLE);

                mediaFileCheck.setVisibility(View.INVISIBLE);
            } else
            {
                encyptImg.setVisibility(View.GONE);

                mediaFileCheck.setVisibility(View.VISIBLE);
            }
            mediaFileCheck.setFocusable(false);

            mediaFileCheck.setTag(listItem.path);
            // The box starts checked when the path is listed or compareDirectory matches, unless
            // the file is encrypted.
            if (MediaLibrary.mediaPath != null
                    && (MediaLibrary.mediaPath.contains(listItem.path) || (MediaLibrary
                    .compareDirectory(new File(listItem.path)))))
            {
                if (MediaLibrary.encryptMap.containsKey(listItem.path))
                    mediaFileCheck.setChecked(false);
                else
                    mediaFileCheck.setChecked(true);
            } else
                mediaFileCheck.setChecked(false);
            // The listener is attached after the initial setChecked, so restoring the state does
            // not add or remove library paths.
            if (checklistener != null)
                mediaFileCheck.setOnCheckedChangeListener(checklistener);
            // Only type 1 keeps the checkbox visible; this overrides the visibility set for
            // unencrypted files.
            if (listItem.type != 1)
            {
                mediaFileCheck.setVisibility(View.INVISIBLE);
            }
            if (listItem.type != 3 && listItem.type != 4)
            {
                // %tD formats the timestamp as month/day/year.
                tvnsize.setText(String.format("%tD", file.lastModified()));
            } else
            {
                ivIcon.setBackgroundResource(R.drawable.file1png);
                tvnsize.setText(MainActivity.formatFileSize((file.length())));
            }
        }
        return mMainView;
    }
}
