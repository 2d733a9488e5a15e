package com.quadator.push.msg;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

/** Runs each test against a fresh install of the app and a fresh company server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
	static final String TELNO = "0912345678";
	Host host;

	@Before
	public void startServer() throws IOException {
		host = new Host();
	}

	@After
	public void stopServer() {
		host.stop();
	}

	void click(int id) {
		host.controller.get().findViewById(id).performClick();
		host.settle();
	}

	void register(String name, String telno) {
		((EditText) host.controller.get().findViewById(R.id.edtxtName)).setText(name);
		((EditText) host.controller.get().findViewById(R.id.edtxtTelNo)).setText(telno);
		click(R.id.button1);
	}

	/** Registers a customer in area 1, has the server approve it, and starts the app again. */
	PushDemoActivity openMenuAsCustomer() {
		host.start();
		register("王小明", TELNO);
		host.server.approve(1, TELNO);
		return host.restart();
	}

	String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	String tspfile(String key) {
		return host.app.getSharedPreferences("tspfile", 0).getString(key, "");
	}
}
