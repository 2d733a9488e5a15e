package com.quadator.push.msg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * The push binding's result, the pushed message to show and the message log, shared by the
 * activity and PushMessageReceiver.
 */
public class Utils {
	/** Bind result; empty until one comes. */
	public static String userid = "";
	public static String appid = "";
	public static String channelid = "";
	public static String requestid = "";
	/**
	 * Stays at the last bind's code; 0 also before any bind has come.
	 */
	public static int errorCode = 0;

	/** The pushed message to show next; empty when none. */
	public static String logText = "";
	/** Every pushed message, one a line. */
	public static String logStringCache = "";

	/** Returns the application's meta-data value under name, or null when it has none. */
	public static String getMetaValue(Context context, String name) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// An application that declares no meta-data has a null bundle, hence the check.
			return ai.metaData == null ? null : ai.metaData.getString(name);
		} catch (NameNotFoundException e) {
			return null;
		}
	}

	/** Splits a comma-separated list into its trimmed, non-empty tags. */
	public static List<String> getTagsList(String originalText) {
		List<String> tags = new ArrayList<String>();
		// split drops trailing empty strings, and blank entries are skipped: " a, ,b," gives [a,
		// b]. Null text throws.
		for (String tag : originalText.split(",")) {
			if (tag.trim().length() > 0) tags.add(tag.trim());
		}
		return tags;
	}

	public static boolean hasBind(Context context) {
		return prefs(context).getBoolean("bind_flag", false);
	}

	public static void setBind(Context context, boolean flag) {
		// commit writes at once, so the flag holds across restarts of the app.
		prefs(context).edit().putBoolean("bind_flag", flag).commit();
	}

	public static String getLogText(Context context) {
		return prefs(context).getString("log_text", "");
	}

	public static void setLogText(Context context, String text) {
		prefs(context).edit().putString("log_text", text).commit();
	}

	private static SharedPreferences prefs(Context context) {
		// One private file, "pushdemo", holds both the bind flag and the saved log text.
		return context.getSharedPreferences("pushdemo", Context.MODE_PRIVATE);
	}
}
