package com.talrolio.android.nil.x86.entrance;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The e-mail of the device's Google account, which EntranceActivity puts into its e-mail fields.
 */
public class GmailAccount {

	/**
	 * The name (the e-mail) of the first Google account on the device, or "" when there is none.
	 */
	public static String getGmailAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length > 0) {
			return accounts[0].name;
		}
		return "";
	}
}
