/*
 * Holds the app's storage paths and file names in static fields, and writes and reads serialized
 * objects under hotVideoFilePath. The static block runs initRootPath after the field initializers,
 * which moves every path under the external storage directory. rootPath, DB_PATH, updateDataPath
 * and hotVideoFilePath are recomputed together there, so a new path derived from rootPath needs to
 * be added in initRootPath as well. serializeToTxtFile and readSerializeFile share that directory
 * and use the file name as the key.
 */
package com.talrolio.mobo.android.nil.online.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.Locale;

public class Global {

    public static int MAIN_VIDEO_COUNT = 7;

    /**
     * Returns the default locale's language code, such as "en".
     */
    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }


    public static String rootPath = File.separator + "sdcard" + File.separator + ".mobo";
    /**
     * These paths are computed from the initial rootPath before the static block runs, and
     * initRootPath recomputes them from the new rootPath.
     */
    public static String DB_PATH = rootPath + File.separator + "db" + File.separator + "movie.db";
    public static String updateDataPath = rootPath + File.separator + "updatedata";

    public static String hotVideoFilePath = rootPath + File.separator + "hotvideodata";

    public static String MediaKindInfo = "MediaKindInfoList.txt";
    public static String MovieInfoList = "MovieInfoList.txt";
    public static String MovieInfo = "MovieInfo.txt";
    public static String MainKindInfo = "MainKind.txt";
    public static String ScrollMediaKindInfo = "ScrollMediaKindInfoList.txt";

    static {
        initRootPath();
    }

    public static void initRootPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); //判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取根目录
        }
        rootPath = sdDir + File.separator + ".mobo";
        DB_PATH = rootPath + File.separator + "db" + File.separator + "movie.db";
        updateDataPath = rootPath + File.separator + "updatedata";
        hotVideoFilePath = rootPath + File.separator + "hotvideodata";
        System.out.println("rootPath" + rootPath);
    }

    public static int serializeToTxtFile(String fileName, Object list) {

        File serializeFile = new File(hotVideoFilePath);
        // mkdir creates one level only, so rootPath is made before its hotvideodata child.
        if (!serializeFile.exists()) {
            File moboFile = new File(rootPath);
            if (!moboFile.exists()) {
                moboFile.mkdir();
            }
            serializeFile.mkdir();
        }
        ObjectOutputStream oos = null;
        int flag = 0;
        try {
            File txtFile = new File(hotVideoFilePath + File.separator + fileName);
            // The old file is deleted first, so a write that fails never leaves the earlier
            // content behind.
            if (txtFile.exists()) {
                txtFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(hotVideoFilePath + File.separator + fileName);
            oos = new ObjectOutputStream(fos);
            // A null object still produces a file holding only the stream header, and the method
            // returns 0.
            if (list != null) {
                oos.writeObject(list);
                // flag becomes 1 only after writeObject returns; any exception before that leaves
                // it at 0.
                flag = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            if (oos != null) {
                try {
                    oos.flush();
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * Returns null when the file is missing, cannot be read, or names a class that isExpectedClass
     * rejects; the exception is printed, not thrown.
     */
    public static Object readSerializeFile(String fileName) {
        Object obj = null;
        File txtFile = new File(hotVideoFilePath + File.separator + fileName);
        if (txtFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(hotVideoFilePath + File.separator + fileName);
                ObjectInputStream ois = new ObjectInputStream(fis) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Each class descriptor read from the stream is checked before its class
                        // is loaded.
                        if (!isExpectedClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected serialized class");
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        // A dynamic proxy is accepted only when all of its interfaces pass the
                        // same check.
                        for (String name : interfaces) {
                            if (!isExpectedClass(name)) {
                                throw new InvalidClassException(name, "Unexpected serialized class");
                            }
                        }
                        return super.resolveProxyClass(interfaces);
                    }
                };
                obj = ois.readObject();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return obj;
    }

    private static boolean isExpectedClass(String name) {
        String type = name;
        // Array class names are reduced to their element type: "[[I" strips to "I", a one-letter
        // primitive code that is accepted at once, and "[Ljava.util.HashMap;" strips to
        // "java.util.HashMap", which then meets the package test.
        if (type.startsWith("[")) {
            while (type.startsWith("[")) {
                type = type.substring(1);
            }
            if (type.length() == 1) {
                return true;
            }
            if (type.startsWith("L") && type.endsWith(";")) {
                type = type.substring(1, type.length() - 1);
            }
        }
        // Only types under java.lang, java.util or the app's own package tree pass.
        return type.startsWith("java.lang.")
                || type.startsWith("java.util.")
                || type.startsWith("com.talrolio.mobo.android.nil.online.");
    }


}
