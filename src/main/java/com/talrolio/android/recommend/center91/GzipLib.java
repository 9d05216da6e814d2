/*
 * Gzip-compresses and decompresses text, passing the compressed bytes around as a String. zip
 * encodes content with the given charset, gzips it and returns one char per byte. unZip turns
 * content back into bytes and gunzips it, while unZipByte gunzips a byte array directly. unZipBy
 * inflates raw zlib data rather than gzip data.
 */
package com.talrolio.android.recommend.center91;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

public class GzipLib {
	
	/**
	 * Holds the input for zip, unZip and unZipBy. The no-argument constructor leaves it null.
	 */
	String content = null;
	public GzipLib () {};
	public GzipLib(String content) {
		this.content = content;
	}
	
	/**
	 * Returns null for null or empty content, or when any exception occurs.
	 */
	public String zip(String charset){
		if (content == null || content.length() == 0)
			return null;
		String out = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
			GZIPOutputStream gos = new GZIPOutputStream(bos);
			gos.write(content.getBytes(charset));
			gos.close();
			// Compressed bytes are turned into a String with ISO-8859-1, so each char holds
			// exactly one gzip byte.
			out = bos.toString("ISO-8859-1");
			}catch (Exception e) {
					
			}
		
		return out;
	}
	
	public String unZipByte(byte[] bSet) {
		try {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ByteArrayInputStream bis = new ByteArrayInputStream(bSet);
		GZIPInputStream gis = new GZIPInputStream(bis);	
	
		byte[] data = new byte[2048];
		int len = 0 ;
		// read returns -1 at end of stream, which ends the loop.
		while((len = gis.read(data)) >= 0) {
			bos.write(data, 0, len);
		}
		
		// The output bytes are decoded with the platform default charset.
		return bos.toString();
		
		
	}catch (Exception e) {
			e.printStackTrace();
		}
	
		return null;
	}
	
	/**
	 * To reverse zip's output, charset must map each char to one byte, as ISO-8859-1 does.
	 */
	public String unZip(String charset) {
		if (content == null || content.length() == 0)
			return null;
		String out = null;
		try {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ByteArrayInputStream bis = new ByteArrayInputStream(content.getBytes(charset));
		GZIPInputStream gis = new GZIPInputStream(bis);	
	
		byte[] data = new byte[2048];
		int len = 0 ;
		while((len = gis.read(data)) >= 0) {
			bos.write(data, 0, len);
		}
		
		out = bos.toString();
		
	}catch (Exception e) {
			e.printStackTrace();
		}
	
		return out;
	}
	/**
	 * Returns an empty string on failure, unlike the null that the other methods return.
	 */
	public  String unZipBy(String charset) { 
	    
	     try {  
	    byte[] input = content.getBytes(charset);
	         // 解压缩  
	         Inflater decompresser = new Inflater();  
	         decompresser.setInput(input);  
	         
	         // 创建一个新的输出流  
	         
	             byte[] result = new byte[100];  
	         ByteArrayOutputStream o = new ByteArrayOutputStream();
	         
	         // 将解压后的数据写入输出流  
	         int count;
	         // inflate returns 0 once the input is used up, and also when it needs more input or a
	         // dictionary, which ends the loop.
	         while((count = decompresser.inflate(result)) != 0){
	        	 o.write(result, 0, count);
	         }
	           
	         // 释放解压器  
	         decompresser.end();    
	         return new String(o.toByteArray(),charset);  
	     } catch (Exception ex) {  
	         ex.printStackTrace();  
	     }  
	    return "";  
	    }  
	
}
