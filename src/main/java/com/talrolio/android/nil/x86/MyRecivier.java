/*
 * Receives broadcasts and checks each intent's action against the static ACTION_RECEIVED string.
 */
package com.talrolio.android.nil.x86;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyRecivier extends BroadcastReceiver {

  /**
   * Compared with equals on the received action, so an intent without an action never matches.
   */
  static String ACTION_RECEIVED = "";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (ACTION_RECEIVED.equals(action)) {

    }

  }

}
