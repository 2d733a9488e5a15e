package com.quadator.push.msg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import server.CompanyServer;

/**
 * The app's host under Robolectric, for the start and the tests: it runs the company's server
 * stand-in, starts the app from its launcher as Android would (DemoApplication is already
 * created), and does the host's part: it idles the main looper and delivers each start of
 * PushDemoActivity that the app asks for to the running one (pause, new intent, resume).
 */
public class Host {
	public final Context app = RuntimeEnvironment.getApplication();
	public final CompanyServer server;
	/** Activity starts for other screens (settings, sign-in), which this host does not run. */
	public final List<Intent> elsewhere = new ArrayList<Intent>();
	public ActivityController<PushDemoActivity> controller;

	public Host() throws IOException {
		// Area 1 answers at gwong_ip and area 2 at tong_ip, the strings the app itself reads, so
		// its requests reach this server.
		server = CompanyServer.start(app.getString(R.string.gwong_ip), app.getString(R.string.tong_ip));
	}

	public PushDemoActivity start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start, postCreate, resume and visible; settle then runs what those
		// posted.
		controller = Robolectric.buildActivity(PushDemoActivity.class, launch).setup();
		settle();
		return controller.get();
	}

	/** Ends the running app, and with it its dialogs, as Android does, and starts it anew. */
	public PushDemoActivity restart() {
		// ShadowDialog still lists the old instance's dialogs, so they are dismissed first to keep
		// them out of screen() and find().
		for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
		controller.pause().stop().destroy();
		return start();
	}

	public void settle() {
		// Loops because idling can start activities and each delivered intent can post more work;
		// it returns only when no start is left.
		for (;;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent == null) return;
			// Only starts naming PushDemoActivity go to the running instance; implicit intents and
			// other classes are just recorded.
			if (intent.getComponent() != null
					&& intent.getComponent().getClassName().equals(PushDemoActivity.class.getName()))
				controller.pause().newIntent(intent).resume();
			else
				elsewhere.add(intent);
		}
	}

	/** The view with the given id name or text: in the topmost dialog if one shows, else on the screen. */
	public View find(String key) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Newest first, since the last dialog shown lies on top; dismissed ones are passed over.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return find(shown.get(i).getWindow().getDecorView(), key);
		}
		return find(controller.get().findViewById(android.R.id.content), key);
	}

	private View find(View view, String key) {
		// An id name match counts as well as a text match; the first hit in depth-first order
		// wins.
		if (key.equals(name(view)) || view instanceof TextView && key.equals(((TextView) view).getText().toString()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), key);
			if (found != null) return found;
		}
		return null;
	}

	/** What the screen shows: its visible texts, images, list rows and page, any dialog and notification. */
	public String screen() {
		StringBuilder out = new StringBuilder("== screen\n");
		dump(controller.get().findViewById(android.R.id.content), out);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) continue;
			out.append("== dialog\n");
			dump(dialog.getWindow().getDecorView(), out);
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			out.append("== notification\n");
			dump(notification.contentView.apply(app, null), out);
		}
		return out.toString();
	}

	private void dump(View view, StringBuilder out) {
		// An invisible or gone view is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		String id = name(view) == null ? "" : name(view) + ": ";
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) out.append(id).append(text.getText()).append('\n');
			else if (text.getHint() != null) out.append(id).append('(').append(text.getHint()).append(")\n");
		} else if (view instanceof WebView) {
			out.append(id).append("page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
		} else if (view instanceof ImageView && view.getId() >>> 24 == 0x7f) {
			out.append(id).append("[image]\n");
		}
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			// Rows come from the adapter rather than the child views, so rows not laid out yet are
			// listed too.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) dump(adapter.getView(i, null, (ViewGroup) view), out);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private static String name(View view) {
		try {
			// An id with no resource entry throws NotFoundException and then counts as unnamed.
			return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	public void stop() {
		server.stop();
	}
}
