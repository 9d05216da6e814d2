package com.talrolio.android.recommend.lib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serialized object in a file under the app's files folder, in the subfolder dir when
 * dir is neither null nor "".
 */
public class DataSaveLib {
	private File file = null;

	public DataSaveLib(Context context, String dir, String fileName) {
		File folder = context.getFilesDir();
		if (dir != null && !"".equals(dir)) {
			folder = new File(folder, dir);
		}
		file = new File(folder, fileName);
	}

	/**
	 * The object saved before, or null when there is none or it cannot be read.
	 */
	public Object getData() {
		if (!file.exists())
			return null;
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(file));
			return ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Replaces the saved object; errors are only logged.
	 */
	public void saveData(Object data) {
		ObjectOutputStream oos = null;
		try {
			file.getParentFile().mkdirs();
			oos = new ObjectOutputStream(new FileOutputStream(file));
			oos.writeObject(data);
			oos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
