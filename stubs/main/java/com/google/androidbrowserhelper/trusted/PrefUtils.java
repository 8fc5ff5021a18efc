/*
 * Stand-in for the browser helper library's PrefUtils, which is not served at the version this
 * app calls. Own code: one persisted flag, whether notification permission was requested.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefUtils {
    private static final String NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested";

    private PrefUtils() {
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("browser_helper", Context.MODE_PRIVATE);
    }

    public static boolean hasRequestedNotificationPermission(Context context) {
        return preferences(context).getBoolean(NOTIFICATION_PERMISSION_REQUESTED, false);
    }

    public static void setHasRequestedNotificationPermission(Context context) {
        preferences(context).edit().putBoolean(NOTIFICATION_PERMISSION_REQUESTED, true).apply();
    }
}
