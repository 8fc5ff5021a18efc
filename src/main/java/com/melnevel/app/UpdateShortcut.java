/*
 * Keeps a dynamic launcher shortcut to UpdateActivity in step with DirectDistribution.allowed on
 * Android 7.1 and later: published when allowed, otherwise removed by the same fixed ID.
 */
package com.melnevel.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Collections;

final class UpdateShortcut {
	static final String ID = "vertexly-updates";

	private UpdateShortcut() {}

	static void register(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
		// Any runtime failure from the shortcut service is swallowed, so registering never breaks
		// the caller's onCreate.
		try {
			ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
			if (shortcuts == null) return;
			if (!DirectDistribution.allowed(context)) {
				shortcuts.removeDynamicShortcuts(Collections.singletonList(ID));
				return;
			}
			// Shortcut intents need an action; UpdateActivity replaces its own intent in onCreate
			// anyway.
			ShortcutInfo updates = new ShortcutInfo.Builder(context, ID)
				.setShortLabel(context.getString(R.string.update_shortcut))
				.setLongLabel(context.getString(R.string.update_screen_title))
				.setIcon(Icon.createWithResource(context, R.drawable.ic_notification))
				.setIntent(new Intent(context, UpdateActivity.class)
					.setAction(Intent.ACTION_VIEW))
				.build();
			shortcuts.addDynamicShortcuts(Collections.singletonList(updates));
		} catch (RuntimeException unavailable) {}
	}
}
