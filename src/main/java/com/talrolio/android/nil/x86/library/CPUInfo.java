package com.talrolio.android.nil.x86.library;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CPU facts read once from /proc/cpuinfo; NativeLibrary picks the native library names from them.
 */
public class CPUInfo {
	/** x86 kernels list "vendor_id" and "flags", which ARM kernels do not. */
	public static boolean isX86 = false;
	/** The ARM architecture version (5, 6, 7, or 8 on a 64-bit ARM CPU); 0 when not ARM. */
	public static int armVersion = 0;

	private static HashSet<String> features = new HashSet<String>();

	static {
		readCPUInfo();
	}

	/** NEON: "neon" on 32-bit ARM kernels, "asimd" (Advanced SIMD) on 64-bit ones. */
	public static boolean hasNeon() {
		return features.contains("neon") || features.contains("asimd");
	}

	/** VFPv3 or later; the "fp" of a 64-bit ARM kernel includes it. */
	public static boolean hasVfpv3() {
		return features.contains("vfpv3") || features.contains("vfpv3d16")
				|| features.contains("vfpv4") || features.contains("fp");
	}

	public static boolean hasVfp() {
		return features.contains("vfp") || hasVfpv3();
	}

	private static void readCPUInfo() {
		int archVersion = 0;
		int nameVersion = 0;
		boolean read = false;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				read = true;
				int pos = line.indexOf(':');
				if (pos < 0)
					continue;
				String key = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				if (key.equals("vendor_id") || key.equals("flags")) {
					isX86 = true;
				} else if (key.equals("Features")) {
					features.addAll(Arrays.asList(value.split("\\s+")));
				} else if (key.equals("CPU architecture") && archVersion == 0) {
					archVersion = parseArchitecture(value);
				} else if ((key.equals("Processor") || key.equals("model name")) && nameVersion == 0) {
					// "ARMv6-compatible processor rev 7 (v6l)": ARM11 kernels report "CPU
					// architecture: 7" for these ARMv6 cores, so the name is preferred.
					Matcher m = Pattern.compile("ARMv(\\d+)").matcher(value);
					if (m.find())
						nameVersion = Integer.parseInt(m.group(1));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		if (!read && Build.CPU_ABI != null && Build.CPU_ABI.startsWith("x86"))
			isX86 = true;
		if (!isX86)
			armVersion = nameVersion != 0 ? nameVersion : archVersion;
	}

	/** "7" gives 7, "5TEJ" gives 5, "AArch64" gives 8. */
	private static int parseArchitecture(String value) {
		if (value.startsWith("AArch64"))
			return 8;
		Matcher m = Pattern.compile("^(\\d+)").matcher(value);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}
}
