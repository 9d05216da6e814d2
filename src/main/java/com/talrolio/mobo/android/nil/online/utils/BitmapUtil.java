/*
 * A process-wide in-memory bitmap cache reached through static methods. Path keys are stored as
 * their hashCode and resource ids as they are, both in the one map.
 */
package com.talrolio.mobo.android.nil.online.utils;

import android.graphics.Bitmap;

import java.util.HashMap;

public class BitmapUtil {

    private static HashMap<Integer, Bitmap> bitmapMaps = new HashMap<Integer, Bitmap>();

    public static Bitmap getBitmapByPath(String path) {
        // A null path gives null without a lookup, and saving under a null path is ignored.
        if (path != null)
            return bitmapMaps.get(path.hashCode());
        else
            return null;
    }

    public static void saveBitmap(String path, Bitmap bitmap) {
        if (path != null)
            bitmapMaps.put(path.hashCode(), bitmap);
    }

    public static Bitmap getBitmapById(int resourceId) {
        return bitmapMaps.get(resourceId);
    }

    public static void saveBitmap(int resourceId, Bitmap bitmap) {
        bitmapMaps.put(resourceId, bitmap);
    }


}
