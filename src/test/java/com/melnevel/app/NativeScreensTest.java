/*
 * Exercises the two native screens the bridge opens; each is started with a ResultReceiver under
 * NativeNotificationPermissionActivity.RECEIVER. The open helper appends every result code a
 * screen sends to codes, so each test reads the reports in the order they were sent. The
 * permission screen must request POST_NOTIFICATIONS only once and remember that it did. The
 * settings screen must report when it shows the system screen, when the user returns, and when no
 * target resolves.
 */
package com.melnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;

import com.google.androidbrowserhelper.trusted.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeScreensTest {
    /**
     * Collects codes from every screen opened in one test; JUnit creates a new instance, and so a
     * new list, for each test method.
     */
    private final List<Integer> codes = new ArrayList<>();

    private <T extends Activity> T open(Class<T> type) {
        // With a null handler, ResultReceiver.send calls onReceiveResult directly, so codes is
        // filled by the time the activity call returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                codes.add(code);
            }
        };
        return Robolectric.buildActivity(type, new Intent(AppStart.app(), type)
                .putExtra(NativeNotificationPermissionActivity.RECEIVER, receiver)).setup().get();
    }

    /**
     * The first open requests the permission. A denied result (-1) reports RESULT_CANCELED and
     * finishes the screen, and it sets requested_once both in the screen's own preferences and in
     * PrefUtils. A second open asks for nothing and reports RESULT_CANCELED straight away.
     */
    @Test
    public void permissionScreenAsksOnlyOnce() {
        NativeNotificationPermissionActivity first = open(NativeNotificationPermissionActivity.class);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        first.onRequestPermissionsResult(38, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {-1});
        assertEquals(List.of(Activity.RESULT_CANCELED), codes);
        assertTrue(first.isFinishing());
        assertTrue(AppStart.app().getSharedPreferences("vertexly_notification_permission", 0)
                .getBoolean("requested_once", false));
        assertTrue(PrefUtils.hasRequestedNotificationPermission(AppStart.app()));

        NativeNotificationPermissionActivity second = open(NativeNotificationPermissionActivity.class);
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertEquals(List.of(Activity.RESULT_CANCELED, Activity.RESULT_CANCELED), codes);
    }

    /**
     * The screen starts the app-notification settings for this package for a result and sends code
     * 2 at once. When that result comes back, it sends RESULT_CANCELED even though the settings
     * returned RESULT_OK, and then it finishes.
     */
    @Test
    public void settingsScreenReportsOpenedThenCancelOnReturn() {
        NativeNotificationSettingsActivity settings = open(NativeNotificationSettingsActivity.class);
        Intent shown = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shown.getAction());
        assertEquals("com.melnevel.app", shown.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals(List.of(2), codes);
        shadowOf(settings).receiveResult(shown, Activity.RESULT_OK, null);
        assertEquals(List.of(2, Activity.RESULT_CANCELED), codes);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsScreenFallsBackToAppDetailsThenReportsFailure() throws Exception {
        // checkActivities(true) makes starting an unresolvable intent fail. With no settings
        // activity registered, the screen reports 1 and finishes.
        shadowOf(AppStart.app()).checkActivities(true);
        NativeNotificationSettingsActivity none = open(NativeNotificationSettingsActivity.class);
        assertEquals(List.of(1), codes);
        assertTrue(none.isFinishing());

        // Registers only an activity that handles the app-details action for package URIs. The
        // notification-settings intent still cannot resolve, so the screen falls back to app
        // details and reports 2.
        ComponentName details = new ComponentName("com.android.settings", "com.android.settings.Details");
        shadowOf(AppStart.app().getPackageManager()).addActivityIfNotPresent(details);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(AppStart.app().getPackageManager()).addIntentFilterForActivity(details, filter);
        NativeNotificationSettingsActivity fallback = open(NativeNotificationSettingsActivity.class);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(fallback).getNextStartedActivityForResult().intent.getAction());
        assertEquals(List.of(1, 2), codes);
    }
}
