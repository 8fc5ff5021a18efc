/*
 * Adjusts the delegation service's answers to two extra commands from the browser, and passes the
 * base class's result for every other command through unchanged.
 */
package com.melnevel.app;

import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

import com.google.androidbrowserhelper.trusted.DelegationService;

/** Declines the permission-request intent and reports permission status 2 as 1. */
public final class VertexlyNotificationService extends DelegationService {
	@Override public Bundle onExtraCommand(String command, Bundle args,
		TrustedWebActivityCallbackRemote callback) {
		// Answered here without calling the base, with success false and no intent.
		if ("getNotificationPermissionRequestPendingIntent".equals(command)) {
			Bundle result = new Bundle();
			result.putBoolean("success", false);
			return result;
		}
		Bundle result = super.onExtraCommand(command, args, callback);
		// Rewritten only when the base result exists and reports success; an absent status reads
		// as 1 and is left alone.
		if ("checkNotificationPermission".equals(command) && result != null
			&& result.getBoolean("success")
			&& result.getInt("permissionStatus", 1) == 2) {
			result.putInt("permissionStatus", 1);
		}
		return result;
	}
}
