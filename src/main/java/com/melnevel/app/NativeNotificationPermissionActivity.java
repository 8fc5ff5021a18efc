/*
 * Screen with no content of its own that asks for POST_NOTIFICATIONS at most once and answers
 * through the ResultReceiver passed in the intent under RECEIVER. It sends RESULT_CANCELED when
 * asking is not allowed or when the system dialog returns, whatever the user chose, and
 * RESULT_FIRST_USER when the asked flag could not be saved; the caller reads the real grant state
 * itself.
 */
package com.melnevel.app;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

public final class NativeNotificationPermissionActivity extends Activity {
    static final String RECEIVER = "vertexly.notification.receiver";
    private ResultReceiver receiver;
    private boolean replied;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        receiver = getIntent().getParcelableExtra(RECEIVER);
        if (receiver == null) {
            finish();
            return;
        }
        // A recreated instance does not start a second request.
        if (saved != null) {
            return;
        }
        boolean mayAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && NotificationPermissionPolicy.mayAsk(true,
                        NativeNotificationState.enabled(this),
                        NativeNotificationState.asked(this),
                        Build.VERSION.SDK_INT);
        if (!mayAsk) {
            complete(Activity.RESULT_CANCELED);
        } else if (!NativeNotificationState.rememberRequest(this)) {
            complete(Activity.RESULT_FIRST_USER);
        } else {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 38);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 38) {
            complete(Activity.RESULT_CANCELED);
        }
    }

    private void complete(int code) {
        // replied keeps the receiver to a single code even if complete runs more than once.
        if (!replied && receiver != null) {
            replied = true;
            receiver.send(code, Bundle.EMPTY);
        }
        finish();
    }
}
