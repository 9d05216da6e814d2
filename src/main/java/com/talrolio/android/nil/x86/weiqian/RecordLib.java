/*
 * Keeps per-format show and click counts in a map keyed by type and saves them to a text file, one
 * RecordData line per type. read loads the file into the map, insertData bumps counts in memory,
 * and write replaces the whole file with the map's current contents. Counts already in the file
 * are kept only if read runs before write.
 */
package com.talrolio.android.nil.x86.weiqian;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;

public class RecordLib {
	
	String filePath="/sdcard/weiqian_record.txt";
	File file=null;
	HashMap<Integer,RecordData> dataMap=new HashMap<Integer, RecordData>();
	
	public RecordLib()
	{
		file=new File(filePath);
	}
	
	/**
	 * operationType 1 counts a show and 2 a click; any other value still creates the entry, with
	 * both counts unchanged.
	 */
	public void insertData(int type,int operationType)
	{
		RecordData temp=dataMap.get(type);
		if(temp==null)
		{
			temp=new RecordData();
		}
		
		temp.type=type;
		if(operationType==1)
		{
		   temp.showTimes++;
		}
		else if(operationType==2)
		{
		   temp.clickTimes++;	
		}
		dataMap.put(type, temp);
	}
	
	public void read()
	{
		try
		{
			FileReader fr=new FileReader(filePath);
			BufferedReader br=new BufferedReader(fr);
			String content=null;
			// Each line replaces the map entry for its type, so a later duplicate line wins.
			while((content=br.readLine())!=null)
			{
				RecordData tempData=new RecordData();
				tempData.setData(content);
				dataMap.put(tempData.type, tempData);
			}
			fr.close();
			br.close();
		}catch(Exception e){e.printStackTrace();}
	}
	
	public void write()
	{
		Iterator it=dataMap.keySet().iterator();
		String content="";
		// Lines follow HashMap key order, not insertion order.
		while(it.hasNext())
		{
			int key=(Integer)it.next();
			RecordData tempData=dataMap.get(key);
			content+=tempData.getData()+"\n";
		}
		//write to sdcard
		try
		{
			// Opening the stream truncates the file, so entries not in the map are lost.
			FileOutputStream fos=new FileOutputStream(filePath);
			fos.write(content.getBytes());
			fos.flush();
			fos.close();
		}
		catch(Exception e){e.printStackTrace();}
	}
	
}
