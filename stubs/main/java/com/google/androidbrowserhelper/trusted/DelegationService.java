/*
 * Stand-in for the browser helper library's DelegationService, which is not served at the
 * version this app calls. Own code, handing on to androidx.browser's TrustedWebActivityService:
 * it keeps the token of the browser that LauncherActivity launched and answers the
 * "checkNotificationPermission" command from the real notification state.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityCallbackRemote;
import androidx.browser.trusted.TrustedWebActivityService;
import androidx.core.app.NotificationManagerCompat;

public class DelegationService extends TrustedWebActivityService {
    private static final String TOKEN = "delegation_token";

    static TokenStore tokenStore(Context context) {
        SharedPreferences preferences = PrefUtils.preferences(context);
        return new TokenStore() {
            @Override
            public void store(Token token) {
                preferences.edit().putString(TOKEN, token == null ? null
                        : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
            }

            @Override
            public Token load() {
                String stored = preferences.getString(TOKEN, null);
                return stored == null ? null : Token.deserialize(Base64.decode(stored, Base64.NO_WRAP));
            }
        };
    }

    @Override
    public TokenStore getTokenStore() {
        return tokenStore(this);
    }

    /**
     * permissionStatus: 0 notifications enabled, 1 disabled after an earlier request, 2 disabled
     * and never asked.
     */
    @Override
    public Bundle onExtraCommand(String command, Bundle args,
            TrustedWebActivityCallbackRemote callback) {
        if (!"checkNotificationPermission".equals(command)) {
            return super.onExtraCommand(command, args, callback);
        }
        Bundle result = new Bundle();
        result.putBoolean("success", true);
        result.putInt("permissionStatus",
                NotificationManagerCompat.from(this).areNotificationsEnabled() ? 0
                        : PrefUtils.hasRequestedNotificationPermission(this) ? 1 : 2);
        return result;
    }
}
