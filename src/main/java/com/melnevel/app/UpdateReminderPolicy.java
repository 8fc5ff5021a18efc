/*
 * Pure rules for direct updates: notify only for a compatible version newer than both the
 * installed one and the last one notified, and check the catalog at most once a day unless the
 * clock has moved backwards.
 */
package com.melnevel.app;

final class UpdateReminderPolicy {
	private static final long DAY = 24L * 60L * 60L * 1000L;

	private UpdateReminderPolicy() {}

	static boolean shouldNotify(UpdateSpec update, long installedVersion,
		int androidApi, long lastNotified) {
		return update != null && update.isNewer(installedVersion, androidApi)
			&& update.versionCode > lastNotified;
	}

	static boolean shouldCheck(boolean enabled, boolean due, long now,
		long lastChecked) {
		return enabled && due && now > 0L
			&& (lastChecked <= 0L || now < lastChecked || now - lastChecked >= DAY);
	}
}
