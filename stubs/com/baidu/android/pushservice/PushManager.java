package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the push SDK's client entry, which no registry serves. A bind is computed here
 * from the key and this install, and its result is handed to the app as the push service does:
 * as a broadcast (ACTION_BIND) that the app's manifest-declared receiver gets.
 */
public class PushManager {
	public static final String ACTION_BIND = "com.baidu.android.pushservice.action.BIND";
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

	static final Map<Integer, CustomPushNotificationBuilder> builders =
			new HashMap<Integer, CustomPushNotificationBuilder>();

	/** A non-empty key binds: ids derived from the key and this install, error code 0. */
	public static void startWork(Context context, int loginType, String key) {
		// This stub binds with no network, from the key and a stored install id; the real SDK
		// binds through its push server.
		Intent result = new Intent(ACTION_BIND).setPackage(context.getPackageName());
		result.putExtra("requestid", number(UUID.randomUUID().toString()));
		if (key == null || key.length() == 0) {
			result.putExtra("errorCode", 1);
		} else {
			String install = prefs(context).getString("install", "");
			if (install.length() == 0) {
				install = UUID.randomUUID().toString();
				prefs(context).edit().putString("install", install).commit();
			}
			result.putExtra("errorCode", 0);
			result.putExtra("appid", number(key));
			result.putExtra("userid", number(key + "/user/" + install));
			result.putExtra("channelid", number(key + "/channel/" + install));
		}
		context.sendBroadcast(result);
	}

	public static void setTags(Context context, List<String> tags) {
		keepTags(context, tags, true);
	}

	public static void delTags(Context context, List<String> tags) {
		keepTags(context, tags, false);
	}

	/** This install's tag set, with tags added or removed. */
	private static void keepTags(Context context, List<String> tags, boolean add) {
		Set<String> kept = new HashSet<String>(prefs(context).getStringSet("tags", new HashSet<String>()));
		if (add) kept.addAll(tags);
		else kept.removeAll(tags);
		prefs(context).edit().putStringSet("tags", kept).commit();
	}

	public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
		builders.put(id, builder);
	}

	private static String number(String seed) {
		return Long.toString(UUID.nameUUIDFromBytes(seed.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
	}
}
