/*
 * Stand-in for the browser helper library's QualityEnforcer, which is not served at the version
 * this app calls. Own code: the callback base that the app's NotificationBridge extends.
 */
package com.google.androidbrowserhelper.trusted;

import androidx.browser.customtabs.CustomTabsCallback;

public class QualityEnforcer extends CustomTabsCallback {
}
