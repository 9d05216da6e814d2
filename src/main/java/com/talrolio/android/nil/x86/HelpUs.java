package com.talrolio.android.nil.x86;

import android.os.Build;

import com.talrolio.android.nil.x86.library.CPUInfo;

import java.util.Locale;

public class HelpUs {

	/**
	 * Device and app facts appended to the feedback mail, below room for the user's text.
	 */
	public static String getBaseInfo() {
		StringBuilder info = new StringBuilder();
		info.append("\n\n\n----------------\n");
		info.append("Version: ").append(Version.getVersionName()).append("\n");
		info.append("Build date: ").append(Version.buildDate).append("\n");
		info.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
		info.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		info.append("CPU ABI: ").append(Build.CPU_ABI).append("\n");
		if (CPUInfo.isX86) {
			info.append("CPU: x86\n");
		} else {
			info.append("CPU: ARMv").append(CPUInfo.armVersion)
					.append(CPUInfo.hasNeon() ? " neon" : "")
					.append(CPUInfo.hasVfpv3() ? " vfpv3" : (CPUInfo.hasVfp() ? " vfp" : "")).append("\n");
		}
		info.append("Language: ").append(Locale.getDefault().toString()).append("\n");
		return info.toString();
	}
}
