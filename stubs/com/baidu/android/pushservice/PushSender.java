package com.baidu.android.pushservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the push service's sending side, which a run or a test calls to deliver to this
 * device what the push service would: a message, handed to the app's receiver as a broadcast
 * (ACTION_MESSAGE), or a notification, shown through the builder registered under its id.
 */
public class PushSender {
	private static int notificationId = 0;

	public static void sendMessage(Context context, String message) {
		context.sendBroadcast(new Intent(PushManager.ACTION_MESSAGE)
				.setPackage(context.getPackageName()).putExtra("message", message));
	}

	public static void sendNotification(Context context, String title, String text, int builderId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(++notificationId, PushManager.builders.get(builderId).construct(context, title, text));
	}
}
