/*
 * Thread that sends a file's raw bytes as a POST body to a fixed HTTP endpoint. User id and
 * password go in the query string and the file name in a header. It does nothing if the file is
 * missing, and it prints and swallows all errors.
 */
package com.talrolio.android.nil.x86.lib;

import com.talrolio.android.nil.x86.MainActivity;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogUploadThread extends Thread{
	String filePath = null;
	String fileName = null;
	String password = null;
	
	public LogUploadThread(String filePath,String password){
		this.filePath=filePath;
		if(filePath!=null&&filePath.contains("/")){
			// Keeps the leading slash, so "/a/log.zip" gives "/log.zip"; stays null when there is
			// no slash.
			fileName = filePath.substring(filePath.lastIndexOf("/"));
		}
		this.password=password;
	}
	
	//删除文件
	void deleteFile(String filePath){
		File file = new File(filePath);
		// Only marks the file for deletion when the JVM exits.
		file.deleteOnExit();
	}
	
	@Override
	public void run(){
		try{
			File file=new File(filePath);
			if(file.exists()){
				URL url=new URL("http://logs.example/get_log/receive_zip_file.jsp?userId="+MainActivity.userId+"&password="+password);
				HttpURLConnection conn=(HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("FileName", fileName);		//设置文件名参数
				conn.setRequestProperty("content-type", "text/html");
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(5000);
				BufferedOutputStream bos=new BufferedOutputStream(conn.getOutputStream());
				FileInputStream fis=new FileInputStream(filePath);
				byte[] data=new byte[5000];
				int index=0;
				// The loop ends when read returns -1 at end of file.
				while((index=fis.read(data))>0){
					bos.write(data, 0, index);
				}
				bos.flush();
				fis.close();
				// Asking for the input stream makes the request complete and waits for the
				// response; the body is not read.
				DataInputStream dataInput=new DataInputStream(conn.getInputStream());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
