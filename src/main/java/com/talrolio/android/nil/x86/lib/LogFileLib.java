/*
 * Background thread that either zips a log file to a target path and then deletes the source, or
 * unzips an archive into the source's folder and then calls a listener. The flag picks the branch
 * when run starts. Exceptions are printed and swallowed, so the caller gets no failure signal. The
 * listener is called only after the unzip returns without throwing.
 */
package com.talrolio.android.nil.x86.lib;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class LogFileLib extends Thread{
	public static final int flag_zip_encrypt_file = 111;				//压缩日志
	public static final int flag_unzip_decrypt_file = 112;			//解压日志
	
	private int flag=-1;
	private String password=null;
	private String fromFile = null;
	private String toFile = null;
	String fileSaveLib = null;
	LogUnzipFinishedListener mLogUnzipFinishedListener=null;
	
	public LogFileLib(int flag,String fromFile,String toFile,String password) {
		this.flag=flag;
		this.password=password;
		this.fromFile=fromFile;
		this.toFile=toFile;
		// Folder part of fromFile without a trailing slash, for example "/a/b/log.tmp" gives
		// "/a/b". It stays null if there is no slash.
		if(fromFile.contains("/")){
			fileSaveLib = fromFile.substring(0,fromFile.lastIndexOf("/"));
		}
	}
	
	public void setLogUnzipFinishedListener(LogUnzipFinishedListener listener){
		mLogUnzipFinishedListener = listener;
	}
	
	private void zipAndEncrypt() 
			throws GeneralSecurityException, IOException{
		long currentTime = System.currentTimeMillis();
		File tempFile = new File(fileSaveLib+File.separator+currentTime+".zip");
		tempFile.deleteOnExit();								//如果结束时，文件存在，那就直接删除
		//压缩文件
		LogZipUtil mLogZipUtil = new LogZipUtil();
		mLogZipUtil.zip(fromFile,toFile);
		//删除多余文件
		File originFile = new File(fromFile);
		// Reached only if zip returned normally, so a failed zip leaves the source file in place.
		originFile.delete();
		tempFile.delete();
	}
	
	private void decryptAndUnzip()
			throws GeneralSecurityException, IOException{
		long currentTime = System.currentTimeMillis();
		File tempFile = new File(fileSaveLib+File.separator+currentTime+".zip");
		tempFile.deleteOnExit();								//如果结束时，文件存在，那就直接删除
		//先解压
		LogZipUtil mLogZipUtil = new LogZipUtil();
		// Extracts into the folder of the archive path.
		mLogZipUtil.unZip(fromFile, fileSaveLib);
		tempFile.delete();
		// Runs on this worker thread, not on the caller's thread.
		if(mLogUnzipFinishedListener!=null){
			mLogUnzipFinishedListener.onFinished();
		}
	}
	
	@Override
	public void run(){
		try{
			if(flag==flag_zip_encrypt_file){			//压缩日志
				zipAndEncrypt();
			}else if(flag==flag_unzip_decrypt_file){	//解压日志
				decryptAndUnzip();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
