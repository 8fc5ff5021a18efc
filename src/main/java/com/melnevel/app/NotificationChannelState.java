/*
 * Gate for the bridge's message channel: a request may begin only after validation succeeded and a
 * page load finished, at most once per navigation, and readyAllowed holds only while that request
 * stands. Destruction is permanent because destroyed is never cleared.
 */
package com.melnevel.app;

final class NotificationChannelState {
    private boolean destroyed;
    private boolean validated;
    private boolean loaded;
    private boolean requested;

    void validationResult(boolean success) {
        if (!destroyed) {
            validated = success;
        }
    }

    void navigationStarted() {
        loaded = false;
        requested = false;
    }

    void navigationFinished() {
        if (!destroyed) {
            loaded = true;
        }
    }

    boolean beginRequest() {
        if (destroyed || !validated || !loaded || requested) {
            return false;
        }
        requested = true;
        return true;
    }

    boolean readyAllowed() {
        return !destroyed && validated && loaded && requested;
    }

    void destroy() {
        destroyed = true;
        validated = false;
        loaded = false;
    }
}
