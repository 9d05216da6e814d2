/*
 * Shows the directories held in the shared static list MediaLibrary.mediaPath, each with a
 * checkbox, its media file count and its total size, in a window sized to 90% of the display. The
 * adapter copies that list into dataList once, so rows never disappear when unchecked. Checking or
 * unchecking a row, by its checkbox or by tapping it, adds its path to MediaLibrary.mediaPath or
 * removes it, and checkedArray mirrors each row's state. OK hands the remaining selection to
 * MediaLibrary.seliFilelist and reports RESULT_OK if at least one path is left, while Cancel
 * clears the shared list before calling seliFilelist.
 */
package com.talrolio.android.nil.x86;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.x86.library.MediaLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityScanIntelligentList extends Activity {
    TextView notify = null;
    ListView mediaList = null;
    Button butScan;
    Button butCancel;
    /**
     * One flag per dataList entry at the same index. All are set to true when the adapter is
     * built, and each is re-synced from mediaPath whenever getView binds its row.
     */
    boolean[] checkedArray = null;
    /**
     * Snapshot of the candidate directories; unlike MediaLibrary.mediaPath, it does not shrink
     * when a row is unchecked.
     */
    ArrayList<String> dataList = new ArrayList<String>();

    ImageButton butClose = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_list_scan_intelligent);
        Window window = getWindow();
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // Both orientations get 90% of the current display, e.g. 1280 by 720 gives a 1152 by 648
        // window.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layout.height = (int) (display.getHeight() * 0.9);
            layout.width = (int) (display.getWidth() * 0.9);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layout.height = (int) (display.getHeight() * 0.9);
            layout.width = (int) (display.getWidth() * 0.9);
        }

        // The close button belongs to the custom title layout, so it is looked up on the window.
        butClose = (ImageButton) window.findViewById(R.id.but_close);
        butClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        notify = (TextView) findViewById(R.id.scan_list_title);
        mediaList = (ListView) findViewById(R.id.scan_list_view);
        butScan = (Button) findViewById(R.id.ok);
        butCancel = (Button) findViewById(R.id.cancel);

        butScan.setOnClickListener(clickListener);
        butCancel.setOnClickListener(clickListener);

        scanListAdapter = new ScanListAdapter(this, MediaLibrary.mediaPath);
        mediaList.setAdapter(scanListAdapter);

        // With no directories the scan button is disabled, leaving close and cancel.
        if (MediaLibrary.mediaPath == null || MediaLibrary.mediaPath.size() == 0) {
            notify.setText(getString(R.string.notify_media_directory_not_found));
            butScan.setEnabled(false);
        } else {
            notify.setText(getString(R.string.notify_media_directory_found));
        }
        mediaList.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layout.height = (int) (display.getHeight() * 0.9);
            layout.width = (int) (display.getWidth() * 0.9);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layout.height = (int) (display.getHeight() * 0.9);
            layout.width = (int) (display.getWidth() * 0.9);
        }
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) layout);
    }

    class ScanListAdapter extends BaseAdapter {
        LayoutInflater inflater = null;

        Context mContext = null;

        /**
         * Every directory starts checked, matching the fact that each one is in mediaPath at this
         * point.
         */
        public ScanListAdapter(Context context, List<String> dirList) {
            mContext = context;
            if (dirList != null)
                dataList.addAll(dirList);
            inflater = LayoutInflater.from(ActivityScanIntelligentList.this);
            checkedArray = new boolean[dataList.size()];
            for (int i = 0; i < dataList.size(); i++) {
                checkedArray[i] = true;
            }
        }

        /**
         * Toggles one row from a row tap, keeping checkedArray and mediaPath in step. Only the
         * upper bound is checked. notifyDataSetChanged rebinds the rows so the checkbox follows.
         */
        public void setItemState(int index) {
            if (index < checkedArray.length) {
                if (checkedArray[index]) {
                    checkedArray[index] = false;
                    MediaLibrary.mediaPath.remove(dataList.get(index));
                } else {
                    checkedArray[index] = true;
                    MediaLibrary.mediaPath.add(dataList.get(index));
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dataList.size();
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
            // The listener below is attached only when the row is first inflated. For recycled
            // rows the checkbox tag holds the current path, and the listener finds the row from it.
            final int index = position;
            ViewObject mViewObject = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_scan_list, null);
                mViewObject = new ViewObject();
                mViewObject.path = (TextView) convertView.findViewById(R.id.scan_path);
                mViewObject.cb = (CheckBox) convertView.findViewById(R.id.scan_checkbox);
                mViewObject.title = (TextView) convertView.findViewById(R.id.scan_title);
                mViewObject.detail = (TextView) convertView.findViewById(R.id.scan_detail);
                mViewObject.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Object tag = buttonView.getTag();
                        if (tag != null) {
                            String path = tag.toString();
                            // indexOf finds the row from the tag; the tag always holds a path
                            // taken from dataList.
                            int row = dataList.indexOf(path);
                            if (isChecked) {
                                // Adding only when the path is absent keeps duplicates out of
                                // mediaPath when a rebind re-checks a box that is already
                                // selected.
                                if (!MediaLibrary.mediaPath.contains(path)) {
                                    checkedArray[row] = true;
                                    MediaLibrary.mediaPath.add(path);
                                }
                            } else {
                                MediaLibrary.mediaPath.remove(path);
                                checkedArray[row] = false;
                            }
                        }
                        notifyDataSetChanged();
                    }
                });
                // A non-focusable checkbox lets the row itself still receive item clicks, which go
                // to setItemState.
                mViewObject.cb.setFocusable(false);
                convertView.setTag(mViewObject);
            } else {
                mViewObject = (ViewObject) convertView.getTag();
            }

            String dirPath = dataList.get(position) + "";
            // The tag is set before setChecked, so if setChecked fires the listener, it acts on
            // this row's path and not on the path the recycled view showed before.
            mViewObject.cb.setTag(dirPath);
            // The box state comes from mediaPath membership, not from checkedArray, and
            // checkedArray is then brought in line.
            if (MediaLibrary.mediaPath.contains(dirPath)) {
                mViewObject.cb.setChecked(true);
                checkedArray[index] = true;
            } else {
                mViewObject.cb.setChecked(false);
                checkedArray[index] = false;
            }
            File mediaFolder = new File(dataList.get(position));
            mViewObject.path.setText(dirPath);
            int count = getMediaFileList(mediaFolder).size();
            float size = getMediaFileSize(getMediaFileList(mediaFolder));
            // Detail text is the count label, the count, a space, the size label and the size cut
            // to whole megabytes.
            String formatStr = mContext.getResources().getString(R.string.media_file_count) + count + " "
                    + mContext.getResources().getString(R.string.media_file_sum_size) + (int) size + "MB";
            mViewObject.detail.setText(formatStr);
            mViewObject.title.setText(mediaFolder.getName());
            return convertView;
        }

        /**
         * Row holder kept in the row view's tag, so recycled rows skip findViewById.
         */
        class ViewObject {
            TextView path = null;
            CheckBox cb = null;
            TextView title = null;
            TextView detail = null;
        }

    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            scanListAdapter.setItemState(position);
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.ok: {
                // With every path unchecked, this finishes without calling seliFilelist or setting
                // RESULT_OK.
                if (MediaLibrary.mediaPath != null && MediaLibrary.mediaPath.size() > 0) {
                    MediaLibrary.seliFilelist(ActivityScanIntelligentList.this);
                    ActivityScanIntelligentList.this.setResult(Activity.RESULT_OK);
                }
                finish();
            }
                break;
            case R.id.cancel:
                // Cancel empties the shared list, so seliFilelist runs with nothing selected.
                MediaLibrary.mediaPath.clear();
                MediaLibrary.seliFilelist(ActivityScanIntelligentList.this);
                finish();
                break;
            }
        }
    };

    /**
     * Looks only at direct children, without recursion, and keeps those MediaLibrary.checkIsMedia
     * accepts; an unreadable folder gives an empty list.
     */
    public ArrayList<File> getMediaFileList(File mediaFolder) {
        File[] fileArray = mediaFolder.listFiles();
        ArrayList<File> fileList = new ArrayList<File>();
        if (fileArray != null) {
            for (int i = 0; i < fileArray.length; i++) {
                if (MediaLibrary.checkIsMedia(fileArray[i])) {
                    fileList.add(fileArray[i]);
                }
            }
        } else
            return fileList;
        return fileList;
    }

    public float getMediaFileSize(ArrayList<File> mediaFileList) {
        float sumSize = 0;
        for (int i = 0; i < mediaFileList.size(); i++) {
            try {
                FileInputStream fis = new FileInputStream(mediaFileList.get(i));
                // available() on a freshly opened stream is taken as the file size. The first
                // division is on ints, so 1,572,864 bytes becomes 1536 and then 1.5. Files of 3 MB
                // and 1.5 MB sum to 4.5, shown as 4MB.
                sumSize += (fis.available() / 1024 / 1024.00);
                fis.close();

            } catch (IOException e) {
                // A file that cannot be opened is left out of the sum.
                e.printStackTrace();
            }
        }
        return sumSize;
    }

    /**
     * Assigned in onCreate; the row click listener reaches the adapter through this field.
     */
    ScanListAdapter scanListAdapter = null;
}
