package com.talrolio.android.nil.x86.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips the log file into a zip holding it under its own name (an existing zip is replaced), and
 * unzips such a zip into a folder.
 */
public class LogZipUtil {

	public void zip(String srcFile, String zipFile) throws IOException {
		File src = new File(srcFile);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		FileInputStream fis = new FileInputStream(src);
		try{
			zos.putNextEntry(new ZipEntry(src.getName()));
			copy(fis, zos);
			zos.closeEntry();
		}finally{
			fis.close();
			zos.close();
		}
	}

	public void unZip(String zipFile, String destDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try{
			ZipEntry entry = null;
			while((entry=zis.getNextEntry())!=null){
				FileOutputStream fos = new FileOutputStream(new File(destDir, entry.getName()));
				try{
					copy(zis, fos);
				}finally{
					fos.close();
				}
			}
		}finally{
			zis.close();
		}
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] data = new byte[5000];
		int index = 0;
		while((index=in.read(data))>0){
			out.write(data, 0, index);
		}
	}
}
