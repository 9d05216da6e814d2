/*
 * Build constants and the version name composed from them.
 */
package com.talrolio.android.nil.x86;

public final class Version {
	public static final String buildDate = "Fri , 25 Oct 2013 10:02:30 CST";
	public static final int versionNum = 273;
	public static final String mainVersion = "1.3";
	public static final String platform = "universal";
	
	/**
	 * Joins main version, build number and platform, giving "1.3.273_universal" for the values
	 * above.
	 */
	public static final String getVersionName() {
		return String.format("%s.%d_%s", mainVersion, versionNum, platform);
	}
}
