/*
 * Plain holder for one file entry's details. fileType stays -1 until it is assigned.
 */
package com.talrolio.android.nil.x86.multiplewindow;

public class FileData {
	
	String filePath = null;
	String fileName = null;
	String lastModify = null;
	String fileSize = null;
	boolean isSelected = false;
	int fileType = -1;
}
