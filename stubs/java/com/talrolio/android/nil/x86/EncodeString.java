// Stand-in for the licence key check of FileListActivity. A key is made from the device id by a
// rule and a secret that this project does not hold (they are held back like the program's other
// hidden strings), so no key can be told valid here: checkIMEI refuses every key, and the licence
// stays in force.
package com.talrolio.android.nil.x86;

public class EncodeString {

	/**
	 * Whether key is the licence key of the device imei; always false, as the rule is not held.
	 */
	public static boolean checkIMEI(String imei, String key) {
		return false;
	}
}
