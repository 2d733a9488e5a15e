package com.baidu.android.pushservice;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Stand-in for the push SDK's custom notification look: it keeps the layout, its view ids, the
 * icons, flags and defaults that it is given, and builds a notification from them.
 */
public class CustomPushNotificationBuilder {
	private final int layoutId, iconId, titleId, textId;
	private int flags, defaults, statusbarIcon, layoutDrawable;

	public CustomPushNotificationBuilder(Context context, int layoutId, int iconId, int titleId, int textId) {
		this.layoutId = layoutId;
		this.iconId = iconId;
		this.titleId = titleId;
		this.textId = textId;
	}

	public void setNotificationFlags(int flags) {
		this.flags = flags;
	}

	public void setNotificationDefaults(int defaults) {
		this.defaults = defaults;
	}

	public void setStatusbarIcon(int icon) {
		this.statusbarIcon = icon;
	}

	public void setLayoutDrawable(int drawable) {
		this.layoutDrawable = drawable;
	}

	@SuppressWarnings("deprecation")
	Notification construct(Context context, String title, String text) {
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		views.setImageViewResource(iconId, layoutDrawable);
		views.setTextViewText(titleId, title);
		views.setTextViewText(textId, text);
		Notification notification = new Notification.Builder(context).setSmallIcon(statusbarIcon)
				.setContent(views).setDefaults(defaults).build();
		notification.flags |= flags;
		return notification;
	}
}
