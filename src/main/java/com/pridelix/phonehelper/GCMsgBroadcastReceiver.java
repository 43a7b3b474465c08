/*
 * Handles broadcasts whose action is "gc.player.intent.action.MESSAGE": it logs the integer type
 * and text from the extras "msgtype" and "msgcontent", and logs a second line when the type is 0;
 * other actions are ignored.
 */
package com.pridelix.phonehelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 *@用作播放状态的广播接收，用于接收GC发出的探测失败的信息广播
 *
 */
public class GCMsgBroadcastReceiver extends BroadcastReceiver {
    private static final String BROADCAST_NATIVE_UI = "gc.player.intent.action.MESSAGE";

    private static final String TAG = GCMsgBroadcastReceiver.class
            .getSimpleName();

    private static final int NOTIFY_TYPE_PROBE_FAIL = 0; // 探测失败

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BROADCAST_NATIVE_UI.equals(intent.getAction())) {
            Bundle data = intent.getExtras();
            int msgType = data.getInt("msgtype");
            String msg = data.getString("msgcontent");
            Log.i(TAG, "Notification from GC palyer, type = " + msgType
                    + ",msg is " + msg);

            // Type 0 is only logged; every other type stops after the first log line.
            if (msgType == NOTIFY_TYPE_PROBE_FAIL) {
                Log.i(TAG, "Notification from GC probe fail, to do sth....");
            }
        }
    }

}
