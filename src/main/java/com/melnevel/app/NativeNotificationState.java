/*
 * Reads and records notification permission state for the permission activity and the bridge.
 * Asking counts as done if either this app's own preference flag or the browser helper's flag is
 * set, and rememberRequest sets both.
 */
package com.melnevel.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.google.androidbrowserhelper.trusted.PrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeNotificationState {
    private static final String PREFERENCES = "vertexly_notification_permission";
    private static final String ASKED = "requested_once";

    private NativeNotificationState() {
    }

    static boolean enabled(Context context) {
        // Enabled means notifications are on and, from Android 13, POST_NOTIFICATIONS is granted;
        // older versions have no such runtime permission.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
    }

    static boolean asked(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(ASKED, false)
                || PrefUtils.hasRequestedNotificationPermission(context);
    }

    static boolean rememberRequest(Context context) {
        // commit writes synchronously, so the return value tells whether the one-time flag really
        // persisted; the helper flag is set only after a successful write.
        boolean saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ASKED, true)
                .commit();
        if (saved) {
            PrefUtils.setHasRequestedNotificationPermission(context);
        }
        return saved;
    }

    static JSONObject json(Context context) throws JSONException {
        boolean asked = asked(context);
        // Below Android 13 asked is forced true, so disabled notifications report "denied" there
        // rather than "default", while "asked" still gives the stored flag.
        return new JSONObject()
                .put("permission", NotificationPermissionPolicy.state(
                        enabled(context),
                        asked || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU))
                .put("asked", asked);
    }
}
