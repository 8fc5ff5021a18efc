/*
 * Sets up VertexlyNotificationService and checks the small icon id it reports. It posts a
 * delegated notification under a tag and id and reads it back from NotificationManager, still
 * showing the service's icon. It then checks two extra commands: the permission check answers
 * status 0 while notifications are enabled and 1 once they are disabled, and the request for a
 * pending intent reports failure.
 */
package com.melnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric can't check the browser's signing certificate that the bound interface asks for,
 * so the browser's calls go to the service's public methods.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    @Test
    public void answersTheBrowserAsItCalls() {
        VertexlyNotificationService service = Robolectric.setupService(VertexlyNotificationService.class);
        assertEquals(R.drawable.ic_notification, service.onGetSmallIconId());
        Notification delegated = new Notification.Builder(service, "web")
                .setSmallIcon(service.onGetSmallIconId()).setContentTitle("Pedido listo").build();
        // The notification is stored under tag "web-1" and id 7, the same pair getNotification
        // looks up below.
        assertTrue(service.onNotifyNotificationWithChannel("web-1", 7, delegated, "Avisos"));
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertEquals(R.drawable.ic_notification,
                shadowOf(manager).getNotification("web-1", 7).getSmallIcon().getResId());

        // success is true in both cases; only permissionStatus follows the enabled state.
        Bundle enabled = service.onExtraCommand("checkNotificationPermission", new Bundle(), null);
        assertTrue(enabled.getBoolean("success"));
        assertEquals(0, enabled.getInt("permissionStatus"));
        shadowOf(manager).setNotificationsEnabled(false);
        Bundle disabled = service.onExtraCommand("checkNotificationPermission", new Bundle(), null);
        assertTrue(disabled.getBoolean("success"));
        assertEquals(1, disabled.getInt("permissionStatus"));
        // Asking for a permission-request pending intent answers success false.
        assertFalse(service.onExtraCommand("getNotificationPermissionRequestPendingIntent", new Bundle(), null)
                .getBoolean("success"));
    }
}
