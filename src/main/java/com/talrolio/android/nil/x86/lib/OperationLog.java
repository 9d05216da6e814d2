/*
 * Collects LogData records in memory and writes them encrypted to a file on external storage, then
 * has LogFileLib zip that file. readLog unzips the archive back. onFinished then reads the file,
 * turns its comma-separated byte list back into bytes, decrypts them and starts uploading the zip.
 * isWifiEnabled decides whether writes append or overwrite. hasData, set when onFinished finds
 * content, decides whether an appended list starts with a separating comma.
 */
package com.talrolio.android.nil.x86.lib;

import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class OperationLog implements LogUnzipFinishedListener{
	
	FileReader mFileReader = null;
	FileWriter mFileWriter = null;
	String fileSavePath = null;
	String fileName = "operation_info";
	String fileFormat = ".tmp";
	String password=null;
	File file = null;
	boolean hasData=false;
	boolean isWifiEnabled = false;
	
	ArrayList<LogData> logList = new ArrayList<LogData>();
	public OperationLog(String pass,boolean isWifiEnabled){
		this.isWifiEnabled = isWifiEnabled;
		password=pass;
		// The folder and an empty log file are created if missing; creation errors are ignored.
		fileSavePath = Environment.getExternalStorageDirectory()+File.separator+".mobo"+File.separator+"tmp_info/";
		File pFile = new File(fileSavePath);
		if(!pFile.exists()){
			pFile.mkdirs();
		}
		file = new File(fileSavePath+fileName+fileFormat);
		try{
			if(!file.exists()){
				file.createNewFile();
			}
		}catch(Exception e){}
	}
	
	public void addLog(LogData data){
		// A record whose getInfo text equals one already held is dropped.
		if(data!=null&& !hasContained(data)){
			logList.add(data);
		}
	}
	
	private boolean hasContained(LogData data){
		boolean result=false;
		String info = data.getInfo();
		LogData tempData = null;
		String tempInfo="";
		for(int i=0;i<logList.size();i++){
			tempData=logList.get(i);
			tempInfo=tempData.getInfo();
			if(info.equals(tempInfo)){
				return true;
			}
		}
		return result;
	}
	
	public String getFileSavePath(){
		return fileSavePath;
	}
	public String getPath(){
		return fileSavePath+fileName+fileFormat;
	}
	private String getInfo(){
		String result="";
		for(int i=0;i<logList.size();i++){
			result+=logList.get(i).getInfo();
		}
		return result;
	}
	
	public void writeLog(){
		try{
			// Appends when wifi is off and overwrites when it is on.
			mFileWriter = new FileWriter(file,!isWifiEnabled);
			String info = getInfo();
			if(info!=null&&!info.equals("")){
				//加密数据
				EncryptLib mEncryptLib = new EncryptLib(password);
				byte[] data = mEncryptLib.encrypt(info);
				if(data!=null){
					StringBuilder sb = new StringBuilder();
					for(int i=0;i<data.length;i++){
						// Joins appended bytes to earlier ones, for example existing "1,2" plus
						// bytes {3,4} gives "1,2,3,4". Bytes are signed, so values appear as
						// -128..127.
						if(i==0&&hasData&&!isWifiEnabled){
							sb.append(",");
						}
						sb.append(data[i]);
						if(i<data.length-1){
							sb.append(",");
						}
					}
					String writeData = sb.toString();
					mFileWriter.write(writeData);
					mFileWriter.flush();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				// If the FileWriter constructor threw, mFileWriter is null here and the exception
				// is caught.
				mFileWriter.close();
			}catch(Exception e){}
		}
		//压缩日志文件
		LogFileLib mLogFileLib = new LogFileLib(LogFileLib.flag_zip_encrypt_file, getPath(), getFileSavePath()+fileName+".zip", password);
		mLogFileLib.start();
	}
	
	public void readLog(){
		// Extracts the zip into the save folder and calls onFinished when done.
		LogFileLib mLogFileLib = new LogFileLib(LogFileLib.flag_unzip_decrypt_file, getFileSavePath()+fileName+".zip", getPath(),password);
		mLogFileLib.setLogUnzipFinishedListener(this);
		mLogFileLib.start();
	}

	@Override
	public void onFinished() {
		try{
			// Runs on LogFileLib's thread.
			mFileReader = new FileReader(file);
			char[] data = new char[5000];
			int index=0;
			StringBuilder sb = new StringBuilder();
			while((index=mFileReader.read(data))>0){
				sb.append(data,0,index);
			}
			if(sb!=null&&sb.length()>0){
				hasData=true;
				try{
					String content = new String(sb);
					if(content!=null&&!"".equals(content)){
						String[] encryptArray = content.split(",");
						if(encryptArray!=null&&encryptArray.length>0){
							byte[] encryptData = new byte[encryptArray.length];
							for(int i=0;i<encryptArray.length;i++){
								if(encryptArray[i]!=null){
									// A field outside -128..127 or not numeric throws, which is
									// caught below, so no upload starts.
									encryptData[i] = Byte.parseByte(encryptArray[i]);
								}
							}
							//解密日志
							EncryptLib mEncryptLib = new EncryptLib(password);
							mEncryptLib.decrypt(encryptData);
							//上传日志
							LogUploadThread mLogUploadThread = new LogUploadThread(getFileSavePath()+fileName+".zip",LogCipherPassword.encrypt(password));
							mLogUploadThread.start();
						}
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			mFileReader=null;
			mFileWriter=null;
		}
	}
}
