/*
 * Checks the push paths. A pushed message reaches PushMessageReceiver, which adds it to
 * Utils.logStringCache and brings PushDemoActivity to the front. A notification is built from the
 * builder registered under id 1. A login intent that carries an access token makes a new bind.
 */
package com.quadator.push.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.android.pushservice.PushSender;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends HostTestBase {

	@Test
	public void pushedMessageShowsInTheDialogAndStaysInTheLog() {
		openMenuAsCustomer();
		// The broadcast runs only when settle idles the main looper. The receiver's start of
		// PushDemoActivity is then passed to the running activity as a new intent.
		PushSender.sendMessage(host.app, "明日停水");
		host.settle();
		TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgView1);
		assertEquals("明日停水", shown.getText().toString());

		// Utils' statics live in the process and not in the activity, so they outlast the restart.
		// The cache joins messages with "\n", so the newest one ends it.
		host.restart();
		assertTrue(Utils.logStringCache.endsWith("明日停水"));
	}

	@Test
	public void pushedNotificationUsesBuilderOne() {
		host.start();
		// No settle is needed, because notify posts within the call. PushManager.builders must
		// already hold id 1, registered during start, or construct is called on null.
		PushSender.sendNotification(host.app, "帳單", "本月帳單已寄出", 1);
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(R.layout.notification_custom_builder, notification.contentView.getLayoutId());
		View view = notification.contentView.apply(host.app, null);
		assertEquals("帳單", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
		assertEquals("本月帳單已寄出", ((TextView) view.findViewById(R.id.notification_text)).getText().toString());
		assertEquals(R.drawable.ic_launcher, notification.icon);
		// Masking checks only the auto-cancel bit, so any other flags the builder sets don't
		// matter.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
	}

	@Test
	public void loginActionStartsPushWithTheAccessToken() {
		host.start();
		// This is the userid from the bind that start made with the api key.
		String withApiKey = Utils.userid;
		host.controller.get().startActivity(new Intent("com.baidu.pushdemo.action.LOGIN")
				.setClass(host.app, PushDemoActivity.class).putExtra("access_token", "權杖"));
		host.settle();
		// startWork derives userid from the key and this install. A changed userid therefore shows
		// a bind made with a different key.
		assertNotEquals(withApiKey, Utils.userid);
	}
}
