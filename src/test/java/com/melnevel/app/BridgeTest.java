/*
 * Drives the web page's side of the notification bridge against VertexlyLauncherActivity and
 * records everything the app sends back. Each test launches the activity, opens the intent it
 * started in StandInBrowser, and reads the nonce from the first message the browser received. It
 * then posts JSON requests and inspects the replies. The post helper counts the messages before
 * posting and idles the main looper, so a reply is the newest message and silence shows as null.
 * Tests cover the ready announcements, request validation, the permission and settings round trips
 * through the native screens, and a fresh nonce after a new navigation.
 */
package com.melnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.browser.StandInBrowser;

/** The page's part is played here: it reads the nonce from the ready message and posts requests. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private StandInBrowser browser;
    private ActivityController<VertexlyLauncherActivity> launcher;

    /**
     * Runs before every test. The launcher only starts an intent, so nothing reaches the browser
     * until browser.open is given AppStart.started(). The last idle delivers the first ready
     * message, which makes message(0) the source of the nonce.
     */
    @Before
    public void openPage() throws Exception {
        browser = StandInBrowser.install();
        launcher = AppStart.launch(VertexlyLauncherActivity.class, null);
        browser.open(AppStart.started());
        AppStart.idle();
        nonce = message(0).optString("nonce");
    }

    /**
     * A negative index counts from the end: with five messages received, -1 maps to 4 and -2 maps
     * to 3.
     */
    private JSONObject message(int index) throws Exception {
        List<String> received = browser.received();
        return new JSONObject(received.get(index < 0 ? received.size() + index : index));
    }

    /**
     * Reassigned in newNavigationOpensNewChannelWithNewNonce, so later request() calls carry the
     * new channel's nonce.
     */
    private String nonce;

    /**
     * Builds a request that the app answers; tests overwrite a single field with put to check that
     * one bad field makes the app stay silent.
     */
    private JSONObject request(String action) throws Exception {
        return new JSONObject().put("type", "vertexly.native.notifications").put("version", 1)
                .put("nonce", nonce).put("id", "req-1").put("action", action);
    }

    /** Posts from the page; the app's reply, or null when none came. */
    private JSONObject post(JSONObject request) throws Exception {
        // The size snapshot separates a new reply from older messages. assertTrue fails the test
        // if the browser refuses to deliver the post.
        int before = browser.received().size();
        assertTrue(browser.postFromPage(request.toString()));
        AppStart.idle();
        return browser.received().size() > before ? message(-1) : null;
    }

    /**
     * Advances the main looper's clock and runs the delayed work that comes due, so timed
     * announcements fire without a real wait.
     */
    private void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * One ready message arrives at launch and eleven more within 11 × 750 = 8250 ms, for twelve in
     * all. A further 5000 ms adds none, so the repeats stop at twelve.
     */
    @Test
    public void announcesReadyAtMostTwelveTimes() throws Exception {
        JSONObject ready = message(0);
        assertEquals("vertexly.native.notifications.ready", ready.getString("type"));
        assertEquals(1, ready.getInt("version"));
        assertEquals("android", ready.getString("platform"));
        assertEquals("1.0.39", ready.getString("appVersion"));
        assertEquals("default", ready.getJSONObject("state").getString("permission"));
        wait(11 * 750);
        assertEquals(12, browser.received().size());
        wait(5000);
        assertEquals(12, browser.received().size());
    }

    /**
     * A foreign type, a stale nonce, an id containing a space, an empty id, an unknown action or
     * version 2 each get no reply at all, not an error. A valid request echoes its id and action.
     * No message arrives in the 5000 ms after the answer, so no ready repeats follow it.
     */
    @Test
    public void answersValidRequestsOnly() throws Exception {
        for (String[] change : new String[][] {{"type", "other"}, {"nonce", "stale"}, {"id", "bad id"},
                {"id", ""}, {"action", "DELETE"}}) {
            assertNull(change[0], post(request("GET_STATE").put(change[0], change[1])));
        }
        assertNull(post(request("GET_STATE").put("version", 2)));
        JSONObject state = post(request("GET_STATE"));
        assertEquals("vertexly.native.notifications.result", state.getString("type"));
        assertEquals("req-1", state.getString("id"));
        assertEquals("GET_STATE", state.getString("action"));
        assertEquals("default", state.getJSONObject("state").getString("permission"));
        int answered = browser.received().size();
        wait(5000);
        assertEquals(answered, browser.received().size());
    }

    /**
     * authenticatedOwner must be the JSON boolean true; the string "true" gets OWNER_REQUIRED, the
     * same as leaving it out. With the permission already granted, the reply comes at once and no
     * screen starts. When the permission is denied, no reply comes yet and the permission screen
     * starts. While that screen is open, OPEN_SETTINGS gets BUSY, but GET_STATE is still answered.
     */
    @Test
    public void requestPermissionNeedsOwnerAndOpensPermissionScreen() throws Exception {
        assertEquals("OWNER_REQUIRED", post(request("REQUEST_PERMISSION")).getString("error"));
        assertEquals("OWNER_REQUIRED",
                post(request("REQUEST_PERMISSION").put("authenticatedOwner", "true")).getString("error"));
        shadowOf(AppStart.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject granted = post(request("REQUEST_PERMISSION").put("authenticatedOwner", true));
        assertFalse(granted.has("error"));
        assertEquals("granted", granted.getJSONObject("state").getString("permission"));
        assertNull(AppStart.started());

        shadowOf(AppStart.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(post(request("REQUEST_PERMISSION").put("authenticatedOwner", true)));
        Intent screen = AppStart.started();
        assertEquals(NativeNotificationPermissionActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("BUSY", post(request("OPEN_SETTINGS")).getString("error"));
        assertEquals("GET_STATE", post(request("GET_STATE")).getString("action"));
        NativeNotificationPermissionActivity asking =
                Robolectric.buildActivity(NativeNotificationPermissionActivity.class, screen).setup().get();
        // A result of -1, which is PackageManager.PERMISSION_DENIED, completes the pending
        // request. Its reply is the second-to-last message and a new ready announcement follows
        // it.
        asking.onRequestPermissionsResult(38, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {-1});
        AppStart.idle();
        JSONObject answer = message(-2);
        assertEquals("REQUEST_PERMISSION", answer.getString("action"));
        assertFalse(answer.has("error"));
        assertEquals("denied", answer.getJSONObject("state").getString("permission"));
        assertEquals("vertexly.native.notifications.ready", message(-1).getString("type"));
    }

    /**
     * OPEN_SETTINGS gets no immediate reply. The reply carrying opened true arrives only once the
     * settings activity has been set up. While that activity is open, REQUEST_PERMISSION gets
     * BUSY.
     */
    @Test
    public void openSettingsAnswersOpenedAndReannouncesOnReturn() throws Exception {
        assertNull(post(request("OPEN_SETTINGS")));
        Intent screen = AppStart.started();
        assertEquals(NativeNotificationSettingsActivity.class.getName(), screen.getComponent().getClassName());
        ActivityController<NativeNotificationSettingsActivity> settings =
                Robolectric.buildActivity(NativeNotificationSettingsActivity.class, screen).setup();
        AppStart.idle();
        assertTrue(message(-1).getBoolean("opened"));
        assertEquals("BUSY", post(request("REQUEST_PERMISSION").put("authenticatedOwner", true)).getString("error"));
        int before = browser.received().size();
        // started() yields the intent the settings activity launched, and its result leads to
        // exactly one new message, a ready announcement.
        shadowOf(settings.get()).receiveResult(AppStart.started(), 0, null);
        AppStart.idle();
        assertEquals(before + 1, browser.received().size());
        assertEquals("vertexly.native.notifications.ready", message(-1).getString("type"));
    }

    /**
     * A view intent with a link that is on the list makes the launcher start the browser again.
     * The new page gets a ready message with a different nonce, and a request carrying the old
     * nonce gets no reply.
     */
    @Test
    public void newNavigationOpensNewChannelWithNewNonce() throws Exception {
        String first = nonce;
        launcher.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.retail-origin.example/saas/admin")));
        browser.open(AppStart.started());
        AppStart.idle();
        assertEquals("vertexly.native.notifications.ready", message(-1).getString("type"));
        nonce = message(-1).getString("nonce");
        assertNotEquals(first, nonce);
        assertNull(post(request("GET_STATE").put("nonce", first)));
        assertEquals("GET_STATE", post(request("GET_STATE")).getString("action"));
    }
}
