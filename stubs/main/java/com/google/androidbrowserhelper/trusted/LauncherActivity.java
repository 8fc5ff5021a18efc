/*
 * Stand-in for the browser helper library's LauncherActivity, which is not served at the version
 * this app calls. Own code, handing on to androidx.browser: it binds to a browser that offers
 * Custom Tabs, opens a session and launches the app's URL there as a Trusted Web Activity.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class LauncherActivity extends Activity {
    private CustomTabsServiceConnection connection;
    private CustomTabsSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String browser = CustomTabsClient.getPackageName(this, null);
        if (browser == null) {
            finish();
            return;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                if (session != null || isFinishing()) {
                    return;
                }
                session = client.newSession(getCustomTabsCallback());
                if (session == null) {
                    finish();
                    return;
                }
                DelegationService.tokenStore(LauncherActivity.this)
                        .store(Token.create(browser, getPackageManager()));
                onCustomTabsSessionCreated(client, session);
                launch(getLaunchingUrl());
                onTwaLaunchCompleted();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                session = null;
            }
        };
        if (!CustomTabsClient.bindCustomTabsService(this, browser, connection)) {
            connection = null;
            finish();
        }
    }

    private void launch(Uri url) {
        new TrustedWebActivityIntentBuilder(url).build(session).launchTrustedWebActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri url = getUrlForIntent(intent);
        if (url != null && session != null) {
            launch(url);
        }
    }

    /**
     * This stub takes the URL only from the intent's data; the library's LauncherActivity falls
     * back to the default URL from its manifest meta-data when the intent carries none.
     */
    protected Uri getLaunchingUrl() {
        return getIntent().getData();
    }

    protected Uri getUrlForIntent(Intent intent) {
        return intent.getData();
    }

    protected CustomTabsCallback getCustomTabsCallback() {
        return new QualityEnforcer();
    }

    protected void onCustomTabsSessionCreated(CustomTabsClient client, CustomTabsSession session) {
    }

    protected void onTwaLaunchCompleted() {
    }

    @Override
    protected void onDestroy() {
        if (connection != null) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}
