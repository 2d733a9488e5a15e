package com.quadator.push.msg;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

/** Runs each test against a fresh install of the app and a fresh company server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
	static final String TELNO = "0912345678";
	Host host;
	HttpServer webPage;

	@Before
	public void startServer() throws IOException {
		host = new Host();
	}

	@After
	public void stopServer() {
		// After serveWebPageInstead the company server is already stopped, so only the page server
		// needs stopping.
		if (webPage != null) webPage.stop(0);
		else host.stop();
	}

	/** Stops the company's server; a plain web page (200 OK) answers on its address instead. */
	void serveWebPageInstead() throws IOException {
		host.stop();
		URL base = new URL(host.app.getString(R.string.gwong_ip));
		// Takes the same host and port the company server held, which is why that server is
		// stopped first; otherwise the bind fails.
		webPage = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		webPage.createContext("/", exchange -> {
			byte[] page = "<html><body>Service unavailable</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		webPage.start();
	}

	void click(int id) {
		host.controller.get().findViewById(id).performClick();
		// Settling delivers any start of PushDemoActivity that the click asked for.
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
		// Must follow the registration, which creates the customer; approve throws for an unknown
		// number.
		host.server.approve(1, TELNO);
		return host.restart();
	}

	String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	String tspfile(String key) {
		// Mode 0 is MODE_PRIVATE; a missing key reads as an empty string.
		return host.app.getSharedPreferences("tspfile", 0).getString(key, "");
	}
}
