/*
 * Pure rules: state maps enabled to "granted", else "denied" when asked or "default"; mayAsk needs
 * an owner, disabled notifications, no earlier ask and SDK 33 or later.
 */
package com.melnevel.app;

import android.os.Build;

final class NotificationPermissionPolicy {
    private NotificationPermissionPolicy() {
    }

    static String state(boolean enabled, boolean asked) {
        return enabled ? "granted" : (asked ? "denied" : "default");
    }

    static boolean allowedAction(String action) {
        return "GET_STATE".equals(action) || "REQUEST_PERMISSION".equals(action)
                || "OPEN_SETTINGS".equals(action);
    }

    static boolean mayAsk(boolean owner, boolean enabled, boolean asked, int sdkInt) {
        return owner && !enabled && !asked && sdkInt >= Build.VERSION_CODES.TIRAMISU;
    }
}
