/*
 * Empty Activity subclass that adds nothing to Activity's behavior.
 */
package com.talrolio.android.nil.x86.ad;

import android.app.Activity;

public class RemoveAdMain extends Activity{
}
