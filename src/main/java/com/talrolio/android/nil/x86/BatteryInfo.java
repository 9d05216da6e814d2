/*
 * Caches battery level, scale and charging state from ACTION_BATTERY_CHANGED broadcasts.
 * initBatteryInfo registers the receiver, and uninitBatteryInfo must undo that on the same
 * context; until a broadcast arrives, the getters return 0, 0 and false.
 */
package com.talrolio.android.nil.x86;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.Calendar;

public class BatteryInfo {
	private int currentBatteryLevel = 0;
	private int batteryScale = 0;
	private boolean isCharging = false;
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to level 0 and scale 100; only the charging status counts as
			// charging, so full or discharging reads false.
			currentBatteryLevel = intent.getIntExtra("level", 0);
			batteryScale = intent.getIntExtra("scale", 100);
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

			}
			if (intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING) {
				isCharging = true;
			} else {
				isCharging = false;
			}
		}
	};
	Context mContext;

	public BatteryInfo(Context c) {
		mContext = c;
	}

	public void initBatteryInfo() {
		mContext.registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	public void uninitBatteryInfo() {
		mContext.unregisterReceiver(batteryReceiver);
	}

	public int getCurrentBattery() {
		return currentBatteryLevel;
	}

	public int getBatteryScale() {
		return batteryScale;
	}

	public boolean getIsCharging() {
		return isCharging;
	}

	public String getBatteryInfoText()
	{
		Calendar c = Calendar.getInstance();
		// Returns the current time as HH:mm, so 9:05 gives "09:05"; the battery level does not
		// change the text.
		String ret = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		if(this.currentBatteryLevel>0)
		{
			ret = String.format("%s", ret);
		}
		return ret;
	}
}
