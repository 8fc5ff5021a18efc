/*
 * Starts the web app through the LauncherActivity base, opening an incoming link only when
 * LaunchPolicy.notificationUrl accepts it for the configured origin and otherwise the
 * LaunchPolicy.startUrl page. It gives the base a NotificationBridge as Custom Tabs callback and
 * hands it the session, registers the update shortcut, runs one DirectUpdateReminder check after
 * launch, and releases both helpers on destroy.
 */
package com.melnevel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsSession;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

public class VertexlyLauncherActivity extends LauncherActivity {
	private NotificationBridge notifications;
	private DirectUpdateReminder updateReminder;

	@Override protected void onCreate(Bundle state) {
		String notification = LaunchPolicy.notificationUrl(
			BuildConfig.WEB_ORIGIN, getIntent().getDataString());
		// The rewritten intent keeps only the accepted URL and the original NEW_TASK flag, and is
		// set before super.onCreate, which may launch using getLaunchingUrl.
		Intent routed = new Intent(Intent.ACTION_MAIN).setComponent(getComponentName());
		if (notification != null) routed.setData(Uri.parse(notification));
		routed.setFlags(getIntent().getFlags()
			& Intent.FLAG_ACTIVITY_NEW_TASK);
		setIntent(routed);
		notifications = new NotificationBridge(this);
		UpdateShortcut.register(this);
		super.onCreate(state);
	}

	@Override protected Uri getLaunchingUrl() {
		String notification = LaunchPolicy.notificationUrl(
			BuildConfig.WEB_ORIGIN, getIntent().getDataString());
		return Uri.parse(notification != null ? notification
			: LaunchPolicy.startUrl(BuildConfig.WEB_ORIGIN));
	}

	@Override protected Uri getUrlForIntent(Intent intent) {
		String notification = LaunchPolicy.notificationUrl(
			BuildConfig.WEB_ORIGIN, intent.getDataString());
		// A later intent yields a URL only when it is an accepted notification URL; anything else
		// gives null.
		return notification == null ? null : Uri.parse(notification);
	}

	@Override protected CustomTabsCallback getCustomTabsCallback() {
		return notifications;
	}

	@Override protected void onCustomTabsSessionCreated(
		CustomTabsClient client, CustomTabsSession session) {
		notifications.attach(client, session);
	}

	@Override protected void onTwaLaunchCompleted() {
		// Guarded so the reminder is created and checked once per activity instance.
		if (updateReminder == null) {
			updateReminder = new DirectUpdateReminder(this);
			updateReminder.checkIfAllowed();
		}
	}

	@Override protected void onResume() {
		super.onResume();
		if (notifications != null) notifications.resumeAnnouncement();
	}

	@Override protected void onDestroy() {
		if (updateReminder != null) updateReminder.destroy();
		if (notifications != null) notifications.destroy();
		super.onDestroy();
	}
}
