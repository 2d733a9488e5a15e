/*
 * Drives PushDemoActivity's screens against CompanyServer: the registration form, the check on the
 * next start, the menu and its notice, the message list and its timed reload, the service screen
 * and the back key. HostTestBase gives each test a new Host and server. A restart rebuilds the
 * activity but keeps SharedPreferences and Utils' statics, so what one start stores is seen by the
 * next.
 */
package com.quadator.push.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

public class ScreensTest extends HostTestBase {

	@Test
	public void registrationFormChecksItsFieldsAndRegistersInTheChosenArea() {
		PushDemoActivity activity = host.start();
		// With both fields empty the name check comes first, so its message shows and not the one
		// for the number.
		register("", "");
		assertEquals(activity.getString(R.string.msg_inputname), dialogMessage());
		register("王小明", "");
		assertEquals(activity.getString(R.string.msg_inputtelno), dialogMessage());

		// radioBtn2 picks area 2, whose base address is tong_ip. The assertions below expect the
		// form to store area "2" and that address as myurl in tspfile.
		click(R.id.radioBtn2);
		register("王小明", TELNO);
		assertTrue(dialogMessage().contains("王小明"));
		assertEquals("2", tspfile("area"));
		assertEquals(activity.getString(R.string.tong_ip), tspfile("myurl"));
		assertEquals("王小明", tspfile("custname"));
		assertEquals(TELNO, tspfile("telno"));

		// CompanyServer.GUEST is an approved customer of every area from the start, so registering
		// with it leads straight to the menu (imageView4).
		register("訪客", "1234567890");
		assertNotNull(activity.findViewById(R.id.imageView4));
	}

	@Test
	public void registrationWithoutPushBindingShowsTheErrorCode() {
		// With an empty api_key, PushManager.startWork broadcasts errorCode 1. The receiver stores
		// that in Utils.errorCode instead of a bind.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
				.applicationInfo.metaData.putString("api_key", "");
		PushDemoActivity activity = host.start();
		register("王小明", TELNO);
		assertNotEquals(0, Utils.errorCode);
		// The message is baidu_connect_fail, a dash, then the code, for example that text followed
		// by "-1".
		assertEquals(activity.getString(R.string.baidu_connect_fail) + "-" + Utils.errorCode, dialogMessage());
	}

	@Test
	public void nextStartChecksTheRegistration() {
		host.start();
		register("王小明", TELNO);
		// After RegUser the customer's status is "1", which the check on restart turns into
		// msg_waitcheck.
		host.restart();
		assertEquals(host.app.getString(R.string.msg_waitcheck), dialogMessage());

		// approve sets status "2", so the next start opens the menu.
		host.server.approve(1, TELNO);
		assertNotNull(host.restart().findViewById(R.id.imageView4));

		// reject sets status "3", which the next start shows as msg_nopass.
		host.server.reject(1, TELNO);
		host.restart();
		assertEquals(host.app.getString(R.string.msg_nopass), dialogMessage());

		// CheckUser answers "0" when the stored name differs from the server's, and the app then
		// shows the registration form again.
		host.app.getSharedPreferences("tspfile", 0).edit().putString("custname", "陳大文").commit();
		assertNotNull(host.restart().findViewById(R.id.edtxtName));
	}

	@Test
	public void menuShowsTheNoticeAndOpensEachScreen() {
		// The notice is set before the menu opens, so the menu's first Loopmsg request returns it.
		host.server.setNotice(1, "今日公告");
		PushDemoActivity activity = openMenuAsCustomer();
		TextView notice = (TextView) activity.findViewById(R.id.news_tv);
		assertTrue(notice.getText().toString().startsWith("今日公告"));
		assertTrue(notice.isFocused());

		click(R.id.imageView4);
		assertNotNull(activity.findViewById(R.id.msg_list));
		click(R.id.imageButton1);
		click(R.id.imageView5);
		assertNotNull(activity.findViewById(R.id.webView1));
		click(R.id.button1);
		click(R.id.imageView6);
		// button1 is on more than one screen: it registers on the form and goes back on the
		// service screen and on the one imageView6 opens.
		assertNotNull(activity.findViewById(R.id.button1));
		click(R.id.button1);
		assertNotNull(activity.findViewById(R.id.imageView4));
	}

	@Test
	public void messagesListAndReloadWhileOpen() {
		PushDemoActivity activity = openMenuAsCustomer();
		// RegUser stored the customer's userid, so sendMessage addresses the message to that id.
		// getmsglst with the same id then finds it.
		host.server.sendMessage(1, TELNO, "第一則");
		click(R.id.imageView4);
		ListView list = (ListView) activity.findViewById(R.id.msg_list);
		assertEquals("第一則", ((Map<?, ?>) list.getAdapter().getItem(0)).get("msg"));
		assertNotNull(((Map<?, ?>) list.getAdapter().getItem(0)).get("dt"));

		host.server.sendMessage(1, TELNO, "第二則");
		// Idling 10 s lets the open list's timed reload run, which fetches the second message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(2, list.getAdapter().getCount());

		click(R.id.imageButton1);
		assertNotNull(activity.findViewById(R.id.imageView4));
		host.server.sendMessage(1, TELNO, "第三則");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// Twenty seconds after leaving the list the count is still 2, so no reload ran once the
		// screen was left.
		assertEquals(2, list.getAdapter().getCount());

		// Left and opened again 5 s later, the screen reloads 10 s after it opened, not sooner.
		click(R.id.imageView4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		click(R.id.imageButton1);
		click(R.id.imageView4);
		// The fourth message is sent after the reopened list has loaded, so only a reload can
		// bring it.
		host.server.sendMessage(1, TELNO, "第四則");
		// The list is looked up again because reopening the screen builds a new one.
		list = (ListView) activity.findViewById(R.id.msg_list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The three come from the load on reopening: the first to third messages.
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void webPageInPlaceOfTheRepliesLeavesTheListEmptyAndFailsTheCheck() throws IOException {
		PushDemoActivity activity = openMenuAsCustomer();
		// The server now replies 200 with HTML instead of a JSON array.
		serveWebPageInstead();
		click(R.id.imageView4);
		assertEquals(0, ((ListView) activity.findViewById(R.id.msg_list)).getAdapter().getCount());

		host.restart();
		// The check on restart gets the page instead of a reply and shows connect_fail.
		assertEquals(host.app.getString(R.string.connect_fail), dialogMessage());
	}

	@Test
	public void serviceShowsTheCustomersContact() {
		PushDemoActivity activity = openMenuAsCustomer();
		// setContact replaces the area's default contact. GetService returns picpath as base +
		// "/photo?telno=" + number, here gwong_ip + "/photo?telno=02-12345678", and the web view
		// loads that address.
		host.server.setContact(1, TELNO, "林先生", "02-12345678");
		click(R.id.imageView5);
		assertEquals("林先生", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertEquals("02-12345678", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
		assertEquals(activity.getString(R.string.gwong_ip) + "/photo?telno=02-12345678",
				shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
		click(R.id.button1);
		assertNotNull(activity.findViewById(R.id.imageView4));
	}

	@Test
	public void backKeyReturnsToTheMenuThenAsksToExit() {
		PushDemoActivity activity = openMenuAsCustomer();
		click(R.id.imageView6);
		// Only ACTION_DOWN is sent. The first back returns from imageView6's screen to the menu,
		// and the second, on the menu, asks to exit.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(activity.findViewById(R.id.imageView4));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.lblIfExit), dialogMessage());
	}
}
