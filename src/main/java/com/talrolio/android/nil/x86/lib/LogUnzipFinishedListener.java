/*
 * Callback that LogFileLib invokes on its worker thread once an unzip completes.
 */
package com.talrolio.android.nil.x86.lib;

public interface LogUnzipFinishedListener {
	public void onFinished();
}
