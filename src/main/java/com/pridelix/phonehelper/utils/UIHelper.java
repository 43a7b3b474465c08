/*
 * Wraps Toast.makeText(...).show(), so a message with a Toast duration constant is shown in one
 * call.
 */
package com.pridelix.phonehelper.utils;

import android.content.Context;
import android.widget.Toast;

public class UIHelper {

	public static void ToastMessage(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}
}
