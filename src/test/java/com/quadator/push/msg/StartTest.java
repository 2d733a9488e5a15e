/*
 * Checks the first start. A fresh install binds and lands on the registration form, storing the
 * bound userid in tspfile. With no network, the app asks to open the network settings.
 */
package com.quadator.push.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends HostTestBase {

	@Test
	public void freshInstallEndsOnRegistrationFormWithBoundUserId() {
		PushDemoActivity activity = host.start();
		assertNotNull(activity.findViewById(R.id.edtxtName));
		assertFalse(tspfile("userid").isEmpty());
		assertEquals(Utils.userid, tspfile("userid"));
	}

	@Test
	public void noNetworkAsksForTheNetworkSettings() {
		// A null active network means no connection for the app's check.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.Network_Error), shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		// The settings start does not name PushDemoActivity, so settle puts it in host.elsewhere
		// instead of delivering it.
		assertEquals(Settings.ACTION_SETTINGS, host.elsewhere.get(0).getAction());
	}
}
