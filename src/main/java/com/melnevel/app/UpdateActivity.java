/*
 * Shows the update screen by reusing the connection layout with update texts, and hosts a
 * DirectUpdatePanel that is resumed, paused, destroyed and told of installer results along with
 * this activity. The single button leaves the screen: it only finishes when other activities lie
 * beneath it in the task, and otherwise first starts VertexlyLauncherActivity in a new task. The
 * opening flag and the disabled button block repeat taps until a launch fails or the activity
 * resumes.
 */
package com.melnevel.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;

public final class UpdateActivity extends Activity {
	private TextView message;
	private Button openButton;
	private DirectUpdatePanel updates;
	private boolean opening;

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		// Later getIntent() calls see a plain main intent for this component, without the action,
		// data or extras it was started with; the shortcut starts it with ACTION_VIEW.
		setIntent(new Intent(Intent.ACTION_MAIN).setComponent(getComponentName()));
		setContentView(R.layout.connection);
		((TextView) findViewById(R.id.connection_brand)).setText(R.string.update_screen_title);
		((TextView) findViewById(R.id.connection_description)).setText(R.string.update_hint);
		findViewById(R.id.connection_help).setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			findViewById(R.id.connection_brand).setAccessibilityHeading(true);
		View root = findViewById(R.id.connection_root);
		// Pads the root by the system bars and display cutout on API 30 and later, or by the older
		// system-window insets before that, and returns the insets unconsumed.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
					| WindowInsets.Type.displayCutout());
				view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				return insets;
			}
			view.setPadding(insets.getSystemWindowInsetLeft(),
				insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
				insets.getSystemWindowInsetBottom());
			return insets;
		});
		root.requestApplyInsets();
		View content = findViewById(R.id.connection_content);
		ViewGroup.LayoutParams contentLayout = content.getLayoutParams();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Caps the content at 640 dp: with density 2.0 a 1440 px wide screen gets 1280 px, while a
		// 720 px screen keeps its full 720 px.
		contentLayout.width = Math.min(metrics.widthPixels,
			Math.round(640f * metrics.density));
		content.setLayoutParams(contentLayout);
		message = findViewById(R.id.connection_message);
		openButton = findViewById(R.id.open_cloud);
		openButton.setText(R.string.update_return);
		openButton.setOnClickListener(clicked -> openVertexly());
		updates = new DirectUpdatePanel(this);
	}

	private void openVertexly() {
		if (opening) return;
		opening = true;
		openButton.setEnabled(false);
		try {
			// With another activity below in this task, finishing alone returns to it.
			if (!isTaskRoot()) {
				finish();
				return;
			}
			startActivity(new Intent(this, VertexlyLauncherActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			finish();
		} catch (ActivityNotFoundException | SecurityException unavailable) {
			opening = false;
			openButton.setEnabled(true);
			message.setText(R.string.connection_browser_missing);
			message.setVisibility(View.VISIBLE);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		opening = false;
		if (openButton != null) openButton.setEnabled(true);
		if (updates != null) updates.resume();
	}

	@Override protected void onPause() {
		if (updates != null) updates.pause();
		super.onPause();
	}

	@Override protected void onDestroy() {
		if (updates != null) updates.destroy();
		super.onDestroy();
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// 8041: request code of the package installer launched by the update panel
		if (request == 8041 && updates != null)
			updates.installationReturned();
	}
}
