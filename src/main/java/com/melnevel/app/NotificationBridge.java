/*
 * Runs a postMessage protocol between the page at a fixed origin and native notification screens
 * over a Custom Tabs session. After the origin relationship validates and a navigation finishes, a
 * message channel is requested; once ready, a fresh nonce is made and a "ready" message with
 * current state repeats every 750 ms until the page sends a valid request. Every callback is
 * reposted to the main-thread handler, so fields change on one thread only. Actions needing a
 * native screen open an activity with a ResultReceiver, and operationPending allows one such
 * operation at a time.
 */
package com.melnevel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSession;

import com.google.androidbrowserhelper.trusted.QualityEnforcer;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class NotificationBridge extends QualityEnforcer {
    private final Activity activity;
    private final Uri origin = Uri.parse(BuildConfig.WEB_ORIGIN);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stops after 12 sends or once the page has acknowledged; the first send runs at once and the
     * twelfth about 8.25 s later (11 × 750 ms).
     */
    private final Runnable announce = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !channel || acknowledged || announcements >= 12) {
                return;
            }
            announcements++;
            try {
                send(new JSONObject()
                        .put("type", "vertexly.native.notifications.ready")
                        .put("version", 1)
                        .put("nonce", nonce)
                        .put("platform", "android")
                        .put("appVersion", BuildConfig.VERSION_NAME)
                        .put("state", NativeNotificationState.json(activity)));
            } catch (JSONException ignore) {
            }
            if (!acknowledged) {
                main.postDelayed(this, 750);
            }
        }
    };

    private final NotificationChannelState channelState = new NotificationChannelState();
    private CustomTabsSession session;
    private String nonce;
    private boolean channel;
    private boolean acknowledged;
    private boolean operationPending;
    private boolean destroyed;
    private int announcements;

    NotificationBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must run before the other callbacks can use session; the validation outcome arrives in
     * onRelationshipValidationResult.
     */
    void attach(CustomTabsClient client, CustomTabsSession tabsSession) {
        session = tabsSession;
        client.warmup(0);
        session.validateRelationship(
                CustomTabsService.RELATION_USE_AS_ORIGIN, origin, new Bundle());
    }

    @Override
    public void onRelationshipValidationResult(
            int relation, Uri requestOrigin, boolean success, Bundle extras) {
        main.post(() -> {
            // Only results for this origin as RELATION_USE_AS_ORIGIN count; a failure tears down
            // any open channel and stops announcing.
            if (destroyed || relation != CustomTabsService.RELATION_USE_AS_ORIGIN
                    || !origin.equals(requestOrigin)) {
                return;
            }
            channelState.validationResult(success);
            if (!success) {
                channel = false;
                acknowledged = false;
                nonce = null;
                main.removeCallbacks(announce);
                return;
            }
            requestChannel();
        });
    }

    @Override
    public void onNavigationEvent(int event, Bundle unusedExtras) {
        main.post(() -> {
            if (destroyed) {
                return;
            }
            // A new navigation drops the channel and nonce; the finished event then asks for a new
            // channel.
            if (event == NAVIGATION_STARTED) {
                channelState.navigationStarted();
                channel = false;
                acknowledged = false;
                nonce = null;
                main.removeCallbacks(announce);
            } else if (event == NAVIGATION_FINISHED) {
                channelState.navigationFinished();
                requestChannel();
            }
        });
    }

    private void requestChannel() {
        // beginRequest lets validation and page load complete in either order and allows at most
        // one request per navigation.
        if (!destroyed && session != null && channelState.beginRequest()) {
            session.requestPostMessageChannel(origin, origin, new Bundle());
        }
    }

    @Override
    public void onMessageChannelReady(Bundle extras) {
        main.post(() -> {
            // A repeated ready callback is ignored, so the nonce stays fixed until the next
            // navigation or failed validation.
            if (!destroyed && !channel && channelState.readyAllowed()) {
                channel = true;
                nonce = UUID.randomUUID().toString();
                resumeAnnouncement();
            }
        });
    }

    void resumeAnnouncement() {
        if (destroyed || !channel) {
            return;
        }
        // Removing first keeps a single announce chain running; the reset counter gives the page
        // another 12 ready messages.
        acknowledged = false;
        announcements = 0;
        main.removeCallbacks(announce);
        main.post(announce);
    }

    @Override
    public void onPostMessage(String raw, Bundle extras) {
        // Oversized messages are dropped on the calling thread before anything is posted.
        if (raw.length() > 4096) {
            return;
        }
        main.post(() -> receive(raw));
    }

    private void receive(String raw) {
        if (destroyed || !channelState.readyAllowed() || !channel || nonce == null) {
            return;
        }
        try {
            JSONObject request = new JSONObject(raw);
            String id = request.optString("id", "");
            String action = request.optString("action", "");
            // A request must carry the expected type, version 1, the current nonce, an id of 1 to
            // 80 listed characters and an allowed action; anything else is ignored without a
            // reply.
            if (!"vertexly.native.notifications".equals(request.optString("type"))
                    || request.optInt("version") != 1
                    || !nonce.equals(request.optString("nonce"))
                    || !id.matches("[A-Za-z0-9._:-]{1,80}")
                    || !NotificationPermissionPolicy.allowedAction(action)) {
                return;
            }
            // The first valid request ends the ready announcements.
            acknowledged = true;
            main.removeCallbacks(announce);
            // State queries are answered even while a native screen is open.
            if ("GET_STATE".equals(action)) {
                respond(id, action, null, false);
                return;
            }
            if (operationPending) {
                respond(id, action, "BUSY", false);
                return;
            }
            if ("REQUEST_PERMISSION".equals(action)) {
                // Only a JSON boolean true passes; the string "true" or a missing field gets
                // OWNER_REQUIRED.
                if (!Boolean.TRUE.equals(request.opt("authenticatedOwner"))) {
                    respond(id, action, "OWNER_REQUIRED", false);
                    return;
                }
                boolean mayAsk = NotificationPermissionPolicy.mayAsk(
                        true, NativeNotificationState.enabled(activity),
                        NativeNotificationState.asked(activity), Build.VERSION.SDK_INT);
                // When asking is not allowed the reply carries just the current state, with no
                // error.
                if (!mayAsk) {
                    respond(id, action, null, false);
                    return;
                }
                openNative(id, action, NativeNotificationPermissionActivity.class);
            } else {
                openNative(id, action, NativeNotificationSettingsActivity.class);
            }
        } catch (JSONException ignore) {
        }
    }

    private void openNative(String id, String action, Class<? extends Activity> type) {
        operationPending = true;
        // Bound to the main handler, so results arrive on the same thread as the other callbacks.
        ResultReceiver result = new ResultReceiver(main) {
            @Override
            protected void onReceiveResult(int code, Bundle output) {
                // Code 2 only reports that the settings screen was opened; the operation stays pending.
                if (code == 2 && "OPEN_SETTINGS".equals(action)) {
                    if (!destroyed) {
                        respond(id, action, null, true);
                    }
                    return;
                }
                // For a permission request RESULT_CANCELED ends it without error and any other
                // code reports NATIVE_SCREEN_UNAVAILABLE; for settings the cancel sent on return
                // gets no reply, since opened was already answered, while code 1 reports the
                // error. Announcing then restarts so the page receives refreshed state.
                operationPending = false;
                if (!destroyed) {
                    if (!"OPEN_SETTINGS".equals(action) || code != Activity.RESULT_CANCELED) {
                        respond(id, action,
                                code == Activity.RESULT_CANCELED ? null : "NATIVE_SCREEN_UNAVAILABLE",
                                false);
                    }
                    resumeAnnouncement();
                }
            }
        };
        try {
            activity.startActivity(new Intent(activity, type).putExtra(
                    NativeNotificationPermissionActivity.RECEIVER, result));
        } catch (RuntimeException error) {
            // Clearing pending here keeps later requests from being answered BUSY after a failed
            // launch.
            operationPending = false;
            respond(id, action, "NATIVE_SCREEN_UNAVAILABLE", false);
        }
    }

    private void respond(String id, String action, String error, boolean opened) {
        try {
            JSONObject response = new JSONObject()
                    .put("type", "vertexly.native.notifications.result")
                    .put("version", 1)
                    .put("id", id)
                    .put("action", action)
                    .put("state", NativeNotificationState.json(activity));
            // opened appears only in settings replies; state is always attached.
            if ("OPEN_SETTINGS".equals(action)) {
                response.put("opened", opened);
            }
            if (error != null) {
                response.put("error", error);
            }
            send(response);
        } catch (JSONException ignore) {
        }
    }

    private void send(JSONObject payload) {
        // Without a live channel the message is dropped silently.
        if (!destroyed && channel && session != null) {
            session.postMessage(payload.toString(), null);
        }
    }

    void destroy() {
        // Every queued callback is discarded; a ResultReceiver result arriving later still clears
        // operationPending but sends nothing.
        destroyed = true;
        channel = false;
        session = null;
        nonce = null;
        channelState.destroy();
        main.removeCallbacksAndMessages(null);
    }
}
