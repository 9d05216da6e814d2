/*
 * Loads images by URL through a disk cache and an in-memory cache, and delivers them to views.
 * getBitmap picks the source: the bundled default image for a blank URL, the cached file named by
 * the URL's MD5 hex when it exists, and otherwise a download into that file. Decoded bitmaps are
 * kept in BitmapUtil, keyed by URL. injectBitmap runs getBitmap on an AsyncTask and then calls a
 * named setter that takes one Bitmap on the target view.
 */
package com.talrolio.mobo.android.nil.online.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.talrolio.android.nil.x86.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class ImageSource {

    Context c;
    File directory;

    public ImageSource(Context c) {
        this.c = c;
        // Images go in an images folder under Global.rootPath as it stands at construction time;
        // the folder is created on the first download.
        String path = Global.rootPath + File.separator + "images";
        directory = new File(path);
    }

    public void injectBitmap(View target, String method, String url) {
        new DownloadFilesTask().execute(target, method, url);
    }


    public Bitmap getBitmap(String url) {

        Bitmap bm;
        // Spaces are removed before the emptiness test, so "   " counts as blank.
        if (url == null || url.replaceAll(" ", "").equals("")) {
            bm = getDefaultBitmap();
        } else {
            if (this.isSaved(url)) {
                bm = getBitmapFromFile(url);
            } else {
                bm = getBitmapFromInternet(url);
            }
        }
        return bm;
    }

    private Bitmap getDefaultBitmap() {
        // A copy cached under the resource id is reused before decoding the resource.
        Bitmap bmEmpty = BitmapUtil.getBitmapById(R.drawable.default_image);
        if (bmEmpty == null) {
            bmEmpty = BitmapFactory.decodeResource(c.getResources(), R.drawable.default_image);
            BitmapUtil.saveBitmap(R.drawable.default_image, bmEmpty);
        }

        return bmEmpty;
    }

    /**
     * Downloads to the cache file and then decodes through getBitmapFromFile. On a network error
     * the file is removed, and decodeFile then returns null.
     */
    private Bitmap getBitmapFromInternet(String urlString) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connect and read share the same timeout.
            conn.setConnectTimeout(5000);//设置超时
            conn.setReadTimeout(5000);
            InputStream inStream = conn.getInputStream();

            if (!directory.exists()) {
                directory.mkdirs();
            }

            // The file name is the 32-character lowercase MD5 hex of the URL, the same name that
            // isSaved and getBitmapFromFile compute.
            File file = new File(directory, ImageSource.getMD5(urlString));
            FileOutputStream out = new FileOutputStream(file);
            byte buff[] = new byte[1024];
            while (true) {
                int len = inStream.read(buff);
                if (len == -1) {
                    break;
                }
                out.write(buff, 0, len);
            }
            out.close();
            inStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            new File(directory, ImageSource.getMD5(urlString)).delete();
        }
        return getBitmapFromFile(urlString);
    }

    private Bitmap getBitmapFromFile(String url) {
        File file = new File(directory, ImageSource.getMD5(url));
        // The memory cache is checked before the file; whatever decodeFile returns, null included,
        // is stored under the URL.
        Bitmap bm = BitmapUtil.getBitmapByPath(url);
        if (bm == null) {
            bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            BitmapUtil.saveBitmap(url, bm);
        }
        return bm;
    }

    private boolean isSaved(String url) {
        boolean flag = false;
        File file = new File(directory, ImageSource.getMD5(url));
        if (file.exists()) {
            flag = true;
        }
        return flag;
    }

    public static String getMD5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(content.getBytes());
            return getHashString(digest);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        // Each digest byte becomes two hex digits, high nibble first: byte 0xAB gives "a" then
        // "b". The & 0xf drops the sign bits that >> carries in for negative bytes.
        for (byte b : digest.digest()) {
            builder.append(Integer.toHexString((b >> 4) & 0xf)).append(Integer.toHexString(b & 0xf));
        }
        return builder.toString().toLowerCase();
    }

    class DownloadFilesTask extends AsyncTask<Object, Integer, Long> {
        Bitmap bitmap;
        String method;
        View view;
        String url;

        @Override
        protected Long doInBackground(Object... objs) {
            view = (View) objs[0];
            method = (String) objs[1];
            url = (String) objs[2];
            bitmap = getBitmap(url);
            return new Long(0);
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.e("ImageSource", "");
            Class<?> c = view.getClass();

            try {
                Method md = c.getMethod(method, bitmap.getClass());
                md.invoke(view, bitmap);
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
