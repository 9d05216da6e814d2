/*
 * Holds one playback record as strings that all default to empty, with setters and a single
 * formatter.
 */
package com.talrolio.android.nil.x86.lib;

public class LogData {
	private String operationTime="";
	private String movieName="";
	private String size="";
	private String moviePath="";
	private String startTime="";
	private String endTime="";
	private String duration="";
	
	public void setOperationTime(String operationTime){
		this.operationTime = operationTime;
	}
	
	public void setMoviePath(String path){
		moviePath = path;
	}
	
	public void setMovieName(String movieName){
		this.movieName = movieName;
	}
	
	public void setSize(String size){
		this.size = size;
	}
	
	public void setStartTime(String startTime){
		this.startTime = startTime;
	}
	
	public void setEndTime(String endTime){
		this.endTime = endTime;
	}
	
	public void setDuration(String duration){
		this.duration=duration;
	}
	
	/**
	 * Builds one line of tab-separated "key:value" pairs in a fixed order, ending in CRLF.
	 * OperationLog compares these strings to drop duplicates and joins them to form the file
	 * contents.
	 */
	public String getInfo(){
		String result = "";
		result+="operationTime:"+operationTime+"\t";
		result+=" moviePath:"+moviePath+"\t";
		result+=" movieName:"+movieName+"\t";
		result+=" size:"+size+"\t";
		result+=" startTime:"+startTime+"\t";
		result+=" endTime:"+endTime+"\t";
		result+=" duration:"+duration+"\r\n";
		return result;
	}
}
