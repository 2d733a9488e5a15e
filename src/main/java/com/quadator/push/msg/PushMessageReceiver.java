package com.quadator.push.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;

/**
 * Gets what the push service hands to the app: the result of a bind, which it stores in Utils,
 * and pushed messages, which it sets to be shown. Either way it brings PushDemoActivity to the
 * front, whose onNewIntent and onResume then show the message or run the registration check.
 */
public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushManager.ACTION_BIND.equals(intent.getAction())) {
			// A missing errorCode reads as 0, which counts as success.
			Utils.errorCode = intent.getIntExtra("errorCode", 0);
			Utils.requestid = intent.getStringExtra("requestid");
			if (Utils.errorCode == 0) {
				// Ids are replaced only on success, so a failed bind keeps the previous ids and
				// the bind flag as they were.
				Utils.appid = intent.getStringExtra("appid");
				Utils.userid = intent.getStringExtra("userid");
				Utils.channelid = intent.getStringExtra("channelid");
				Utils.setBind(context, true);
			}
		} else if (PushManager.ACTION_MESSAGE.equals(intent.getAction())) {
			Utils.logText = intent.getStringExtra("message");
			// The first message goes in alone, so the log never starts with a line break.
			Utils.logStringCache = Utils.logStringCache.length() == 0 ? Utils.logText
					: Utils.logStringCache + "\n" + Utils.logText;
		}
		Intent front = new Intent(context, PushDemoActivity.class);
		// A receiver's context is not an activity, and Android refuses startActivity from it
		// without NEW_TASK.
		front.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(front);
	}
}
