/*
 * Pure unit tests for NotificationPermissionPolicy and NotificationChannelState, the decision
 * rules behind the bridge. The policy maps two booleans to a permission string, accepts actions by
 * exact name, and decides whether the app may ask for the permission. The channel state takes
 * validation and navigation events in any order and answers two questions: may a request begin,
 * and may a ready message go out.
 */
package com.melnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NotificationRulesTest {
    @Test
    public void permissionPolicy() {
        // The pairs (true, true), (false, true) and (false, false) map to granted, denied and
        // default.
        assertEquals("granted", NotificationPermissionPolicy.state(true, true));
        assertEquals("denied", NotificationPermissionPolicy.state(false, true));
        assertEquals("default", NotificationPermissionPolicy.state(false, false));
        // Action names match case-sensitively, and null is refused.
        assertTrue(NotificationPermissionPolicy.allowedAction("OPEN_SETTINGS"));
        assertFalse(NotificationPermissionPolicy.allowedAction("get_state"));
        assertFalse(NotificationPermissionPolicy.allowedAction(null));
        // mayAsk is true for (true, false, false, 33). It turns false at 32, and also when either
        // of the middle flags becomes true or the first becomes false.
        assertTrue(NotificationPermissionPolicy.mayAsk(true, false, false, 33));
        assertFalse(NotificationPermissionPolicy.mayAsk(true, false, false, 32));
        assertFalse(NotificationPermissionPolicy.mayAsk(true, false, true, 35));
        assertFalse(NotificationPermissionPolicy.mayAsk(true, true, false, 35));
        assertFalse(NotificationPermissionPolicy.mayAsk(false, false, false, 35));
    }

    /**
     * A request can begin only after both validationResult(true) and navigationFinished, whichever
     * comes first. In the first case, readyAllowed stays false until a request has begun and is
     * true afterwards.
     */
    @Test
    public void channelOpensAfterValidationAndLoadInEitherOrder() {
        NotificationChannelState loadFirst = new NotificationChannelState();
        loadFirst.navigationFinished();
        assertFalse(loadFirst.beginRequest());
        loadFirst.validationResult(true);
        assertFalse(loadFirst.readyAllowed());
        assertTrue(loadFirst.beginRequest());
        assertTrue(loadFirst.readyAllowed());

        NotificationChannelState validatedFirst = new NotificationChannelState();
        validatedFirst.validationResult(true);
        assertFalse(validatedFirst.beginRequest());
        validatedFirst.navigationFinished();
        assertTrue(validatedFirst.beginRequest());
    }

    /**
     * Only one request may begin per finished navigation. navigationStarted closes both answers,
     * and the next navigationFinished reopens the channel without a new validation.
     */
    @Test
    public void oneRequestPerNavigation() {
        NotificationChannelState state = new NotificationChannelState();
        state.validationResult(true);
        state.navigationFinished();
        assertTrue(state.beginRequest());
        assertFalse(state.beginRequest());
        state.navigationStarted();
        assertFalse(state.readyAllowed());
        assertFalse(state.beginRequest());
        state.navigationFinished();
        assertTrue(state.beginRequest());
    }

    /**
     * A failed validation closes the channel until a later successful one. After destroy, later
     * validation and navigation events do not reopen it.
     */
    @Test
    public void failedValidationAndDestroyCloseTheChannel() {
        NotificationChannelState state = new NotificationChannelState();
        state.navigationFinished();
        state.validationResult(false);
        assertFalse(state.beginRequest());
        state.validationResult(true);
        assertTrue(state.beginRequest());
        state.validationResult(false);
        assertFalse(state.readyAllowed());

        state.destroy();
        state.validationResult(true);
        state.navigationStarted();
        state.navigationFinished();
        assertFalse(state.beginRequest());
        assertFalse(state.readyAllowed());
    }
}
