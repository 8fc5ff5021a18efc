/*
 * Opens the system notification settings for this app and reports through the ResultReceiver from
 * the intent: code 2 once a settings screen has started, code 1 when no screen could be started,
 * and RESULT_CANCELED when the user comes back. From Android O it tries the per-app notification
 * screen, and it falls back to the app details screen when that screen is missing or the SDK is
 * older.
 */
package com.melnevel.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;

public final class NativeNotificationSettingsActivity extends Activity {
    private ResultReceiver receiver;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        receiver = getIntent().getParcelableExtra(NativeNotificationPermissionActivity.RECEIVER);
        if (receiver == null) {
            finish();
            return;
        }
        // On recreation the settings screen is already open, so nothing is launched or sent again.
        if (saved != null) {
            return;
        }
        Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                : details();
        try {
            startActivityForResult(settings, 39);
            receiver.send(2, Bundle.EMPTY);
        } catch (ActivityNotFoundException firstFailure) {
            try {
                startActivityForResult(details(), 39);
                receiver.send(2, Bundle.EMPTY);
            } catch (ActivityNotFoundException secondFailure) {
                receiver.send(1, Bundle.EMPTY);
                finish();
            }
        }
    }

    private Intent details() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Request code 39 matches the launch above; the cancel code tells the caller the operation
        // has ended.
        if (code == 39) {
            if (receiver != null) {
                receiver.send(Activity.RESULT_CANCELED, Bundle.EMPTY);
            }
            finish();
        }
    }
}
