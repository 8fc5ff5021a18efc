/*
 * Posts a low-priority notification when the update catalog offers a newer version, for
 * direct-distributed builds with notifications enabled. The check time and the last notified
 * version are stored in private preferences, and UpdateReminderPolicy uses them to throttle checks
 * and notify once per version. Each instance runs at most one background check, because the
 * executor field is never cleared once set. destroy cancels the shared transport and stops the
 * executor.
 */
package com.melnevel.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DirectUpdateReminder {
  private static final String CHANNEL = "vertexly-app-updates";
  private final Context context;
  private final SharedPreferences preferences;
  private final UpdateTransport transport = new UpdateTransport();
  /**
   * Once the first check starts this is non-null, so every later checkIfAllowed on the same
   * instance returns early.
   */
  private ExecutorService executor;
  /**
   * volatile because the worker thread reads it while destroy writes it from another thread.
   */
  private volatile boolean destroyed;

  DirectUpdateReminder(Context context) {
    this.context = context.getApplicationContext();
    preferences = this.context.getSharedPreferences("vertexly_update_reminder", Context.MODE_PRIVATE);
  }

  void checkIfAllowed() {
    long now = System.currentTimeMillis();
    // A first run reads a stored check time of 0.
    if (destroyed || executor != null || !UpdateReminderPolicy.shouldCheck(
        DirectDistribution.allowed(context), NativeNotificationState.enabled(context), now,
        preferences.getLong("checked_at", 0))) return;
    // The check time is stored before the network call, so a failing check still counts toward the
    // throttle.
    preferences.edit().putLong("checked_at", now).apply();
    executor = Executors.newSingleThreadExecutor();
    executor.submit(() -> {
      try {
        UpdateSpec update = DirectUpdatePanel.parse(transport.catalog());
        // Distribution and notification state are checked again after the fetch, since they may
        // have changed meanwhile.
        if (!destroyed && UpdateReminderPolicy.shouldNotify(update, BuildConfig.VERSION_CODE,
            Build.VERSION.SDK_INT, preferences.getLong("notified_version", 0)) &&
            NativeNotificationState.enabled(context) && DirectDistribution.allowed(context)) {
          NotificationManager manager = context.getSystemService(NotificationManager.class);
          if (manager == null) return;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel has no effect. If the user has turned the channel off,
            // nothing is posted.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                context.getString(R.string.update_channel),
                NotificationManager.IMPORTANCE_LOW));
            if (manager.getNotificationChannel(CHANNEL).getImportance()
                == NotificationManager.IMPORTANCE_NONE) return;
          }
          // The tap opens UpdateActivity. FLAG_IMMUTABLE gives the PendingIntent the mutability
          // flag newer Android versions demand.
          PendingIntent intent = PendingIntent.getActivity(context, 8042,
              new Intent(context, UpdateActivity.class).setAction(Intent.ACTION_VIEW),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          // API 33 and later also need the runtime POST_NOTIFICATIONS permission.
          boolean canPost = !destroyed && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
              context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                  == PackageManager.PERMISSION_GRANTED);
          if (!canPost) return;
          manager.notify(8042, new NotificationCompat.Builder(context, CHANNEL)
              .setSmallIcon(R.drawable.ic_notification)
              .setContentTitle(context.getString(R.string.update_notice_title))
              .setContentText(context.getString(R.string.update_notice_body, update.versionName))
              .setContentIntent(intent)
              .setAutoCancel(true)
              .setOnlyAlertOnce(true)
              .setPriority(NotificationCompat.PRIORITY_LOW)
              .build());
          // The version is stored only after posting, so a notice that was skipped can still be
          // sent by a later reminder.
          preferences.edit().putLong("notified_version", update.versionCode).apply();
        }
      } catch (Exception ignored) {
      } finally {
        // The executor shuts itself down after its single task, whether that task posted, returned
        // early or threw.
        executor.shutdown();
      }
    });
  }

  void destroy() {
    destroyed = true;
    transport.cancel();
    ExecutorService current = executor;
    if (current != null) current.shutdownNow();
  }
}
