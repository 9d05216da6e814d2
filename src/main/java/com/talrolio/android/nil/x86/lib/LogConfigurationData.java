/*
 * Serializable settings that decide from uploadFlag, countryFlag and the device language whether
 * the operation log may be uploaded.
 */
package com.talrolio.android.nil.x86.lib;

import java.io.Serializable;
import java.util.Locale;

public class LogConfigurationData implements Serializable{
	public static boolean uploadLog=false;				//是否开启了日志上传功能
	public int uploadFlag = 0;										//上传方式的标志，为1时不上传
	
	public int countryFlag = 3;										//国家的标志，初始状态为3
	
	/*
	 * 判断是否能够上传日志
	 */
	public boolean checkUpload(boolean isWifiEnabled){
		boolean canUpload=false;
		//首先看看是否需要上传
		if(uploadFlag!=1){					//如果不禁止上传，再进一步判断
			// countryFlag 3 never uploads; for a language containing "zh" only 1 blocks, and for
			// others only 0 blocks.
			if(countryFlag!=3){		//初始状态下不上传
				//这里需要判断语言环境
				String lang = Locale.getDefault().getLanguage();
				if(lang.contains("zh")){	//中文环境
					if(countryFlag!=1){
						canUpload=true;
					}else{
						canUpload=false;
					}
				}else{		//其他语言环境
					if(countryFlag!=0){
						canUpload=true;
					}else{
						canUpload=false;
					}
				}
			}
		}else{
			canUpload=false;
		}
		return canUpload;
	}
}
