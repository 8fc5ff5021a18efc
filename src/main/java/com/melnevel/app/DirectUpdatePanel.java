/*
 * Runs an in-app update panel for builds allowed direct distribution. It fetches a catalog, parses
 * it into an UpdateSpec, downloads the APK into the cache, and checks it against the catalog and
 * the installed app's signer before handing it to the system installer. UI state is only touched
 * on the main thread, while network and verification work run on one background thread. Each
 * result is posted back with a generation token, so results from cancelled or superseded work are
 * dropped. The host activity has to drive it through resume, pause, destroy and
 * installationReturned.
 */
package com.melnevel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class DirectUpdatePanel {
  private final Activity activity;
  private final View panel;
  private final TextView status;
  private final Button checkButton;
  private final Button downloadButton;
  private final Button installButton;
  private final Button cancelButton;
  /**
   * With one worker thread, a new job queues behind an interrupted one instead of running
   * alongside it.
   */
  private final ExecutorService executor =
      Executors.newSingleThreadExecutor();
  /**
   * Catalog entry newer than the installed build. It is set only by a successful check and cleared
   * at the start of each check.
   */
  private UpdateSpec available;
  /**
   * APK that passed verify. While it is set, render shows the install button instead of the
   * download button.
   */
  private File verifiedFile;
  private UpdateTransport transport;
  private Future<?> task;
  /**
   * Raised by every cancel, and so by every begin. Background work keeps the value it started
   * with, and post drops its result once the two differ.
   */
  private long generation;
  private boolean busy;
  private boolean foreground;
  private boolean destroyed;
  /**
   * Makes the first resume run an automatic check. It is cleared early when the panel is hidden,
   * so resume then only renders.
   */
  private boolean first = true;
  /**
   * True while the system installer may still be reading verifiedFile, so discardFile leaves that
   * file on disk.
   */
  private boolean installerStarted;
  /**
   * Last progress value posted, so each whole percent is shown once. It is reset to -1 before each
   * download, so 0 is shown.
   */
  private int lastPercent = -1;

  DirectUpdatePanel(Activity activity) {
    this.activity = activity;
    panel = activity.findViewById(R.id.direct_updates);
    status = activity.findViewById(R.id.update_status);
    checkButton = activity.findViewById(R.id.update_check);
    downloadButton = activity.findViewById(R.id.update_download);
    installButton = activity.findViewById(R.id.update_install);
    cancelButton = activity.findViewById(R.id.update_cancel);
    ((TextView) activity.findViewById(R.id.update_version))
        .setText(activity.getString(R.string.update_current, BuildConfig.VERSION_NAME));
    // When direct distribution is not allowed, the panel is hidden and no listeners are attached,
    // so its buttons never act.
    if (fromPlay()) {
      panel.setVisibility(View.GONE);
      first = false;
      return;
    }
    checkButton.setOnClickListener(view -> check());
    downloadButton.setOnClickListener(view -> download());
    installButton.setOnClickListener(view -> confirmInstall());
    // Cancelling stops the running job and marks the panel idle. The status and buttons are then
    // refreshed directly, because post would drop anything from the cancelled job.
    cancelButton.setOnClickListener(view -> {
      cancel();
      status.setText(R.string.update_cancelled);
      render();
    });
    render();
  }

  private boolean fromPlay() {
    return !DirectDistribution.allowed(activity);
  }

  void resume() {
    foreground = true;
    // foreground is set first because check returns early while it is false.
    if (first) {
      first = false;
      check();
    } else {
      render();
    }
  }

  void pause() {
    foreground = false;
    // A job left running in the background could never post its result, since post requires
    // foreground. busy would then stay true, so the job is cancelled here.
    if (busy) {
      cancel();
      status.setText(R.string.update_cancelled);
      render();
    }
  }

  void destroy() {
    // Setting destroyed first turns any queued UI callback into a no-op. shutdownNow interrupts
    // the worker, and discardFile removes the APK unless the installer is using it.
    destroyed = true;
    cancel();
    executor.shutdownNow();
    discardFile();
  }

  void installationReturned() {
    // Once the installer is done, a later discardFile may delete the file again.
    installerStarted = false;
    render();
  }

  private void discardFile() {
    if (verifiedFile != null) {
      if (!installerStarted && verifiedFile.exists()) verifiedFile.delete();
      verifiedFile = null;
    }
  }

  private void cancel() {
    // Raising generation invalidates callbacks already queued on the UI thread. Cancelling the
    // transport and interrupting the task stop work still in progress.
    generation++;
    if (transport != null) transport.cancel();
    if (task != null) task.cancel(true);
    busy = false;
  }

  private void render() {
    // While busy, every action button is disabled and only cancel is visible.
    checkButton.setEnabled(!busy);
    downloadButton.setEnabled(!busy);
    installButton.setEnabled(!busy);
    downloadButton.setVisibility(available != null && verifiedFile == null
        ? View.VISIBLE : View.GONE);
    installButton.setVisibility(verifiedFile != null ? View.VISIBLE : View.GONE);
    cancelButton.setVisibility(busy ? View.VISIBLE : View.GONE);
  }

  private void post(long token, Runnable task) {
    activity.runOnUiThread(() -> {
      // A callback runs only if the panel is alive, in the foreground, not finishing, and its
      // token still matches. For example, a check started at generation 3 is dropped if a cancel
      // has raised generation to 4.
      if (!destroyed && foreground && token == generation && !activity.isFinishing()) {
        task.run();
      }
    });
  }

  private long begin() {
    // Each job gets a fresh transport. Callers copy it into a local right away, because a later
    // begin replaces the field.
    cancel();
    busy = true;
    transport = new UpdateTransport();
    render();
    return generation;
  }

  private static long integer(JSONObject object, String name) throws Exception {
    // JSONObject.get throws when the key is missing. Only Integer or Long values pass, so 1.0 or
    // "1" is rejected rather than truncated.
    Object value = object.get(name);
    if (!(value instanceof Integer) && !(value instanceof Long)) {
      throw new IllegalArgumentException("Número no válido");
    }
    return ((Number) value).longValue();
  }

  /**
   * Static so that DirectUpdateReminder parses the same catalog format.
   */
  static UpdateSpec parse(String value) throws Exception {
    JSONObject object = new JSONObject(value);
    long schema = integer(object, "schema");
    UpdateSpec.require(schema == 1, "Catálogo no compatible");
    long minSdk = integer(object, "minSdk");
    // Keeping minSdk within 24 to 100 makes the int cast below lossless. getString throws when a
    // text field is missing.
    UpdateSpec.require(minSdk >= 24 && minSdk <= 100, "Android no válido");
    return new UpdateSpec(object.getString("channel"), object.getString("applicationId"),
        integer(object, "versionCode"), object.getString("versionName"), object.getString("url"),
        object.getString("sha256"), integer(object, "bytes"), (int) minSdk);
  }

  private void check() {
    if (!foreground || busy || fromPlay()) return;
    // The old download and offer are dropped before checking, so a file verified against an
    // earlier catalog cannot be installed later.
    discardFile();
    available = null;
    long token = begin();
    UpdateTransport current = transport;
    status.setText(R.string.update_checking);
    task = executor.submit(() -> {
      try {
        UpdateSpec spec = parse(current.catalog());
        post(token, () -> {
          busy = false;
          // A newer build that needs a higher SDK is reported as incompatible. For example,
          // versionCode 41 with minSdk 34 on an API 33 device gets this message. Otherwise isNewer
          // decides whether to offer the update.
          if (spec.versionCode > BuildConfig.VERSION_CODE && spec.minSdk > Build.VERSION.SDK_INT) {
            status.setText(R.string.update_incompatible);
          } else if (spec.isNewer(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)) {
            available = spec;
            status.setText(activity.getString(R.string.update_available, spec.versionName));
          } else {
            status.setText(R.string.update_current_ok);
          }
          render();
        });
      } catch (Exception failed) {
        post(token, () -> {
          busy = false;
          status.setText(R.string.update_check_failed);
          render();
        });
      }
    });
  }

  private File downloadTarget() throws Exception {
    // The updates directory must sit directly inside the canonical cache directory, so a link that
    // resolves elsewhere is refused.
    File directory = new File(activity.getCacheDir(), "updates");
    if (!directory.isDirectory() && !directory.mkdir()) {
      throw new IllegalStateException("No se pudo preparar la descarga");
    }
    if (!directory.getCanonicalFile().getParentFile()
        .equals(activity.getCacheDir().getCanonicalFile())) {
      throw new IllegalStateException("Directorio no válido");
    }
    // listFiles returns null on an I/O error, and pruning is then skipped.
    File[] old = directory.listFiles();
    if (old != null) {
      for (File file : old) {
        // Prunes only this app's APK names (36-character UUID) older than one week.
        if (file.getName().matches("vertexly-[a-f0-9-]{36}\\.apk")
            && file.isFile()
            && file.getCanonicalFile().getParentFile()
                .equals(directory.getCanonicalFile())
            && System.currentTimeMillis() - file.lastModified() > DateUtils.WEEK_IN_MILLIS) {
          file.delete();
        }
      }
    }
    // A random name makes each download write a new file, and the name fits the pruning pattern
    // above.
    return new File(directory, "vertexly-" + UUID.randomUUID() + ".apk");
  }

  private void download() {
    if (!foreground || busy || available == null || fromPlay()) return;
    // The spec is captured so that a later change to available does not affect this job.
    UpdateSpec target = available;
    long token = begin();
    UpdateTransport current = transport;
    lastPercent = -1;
    status.setText(R.string.update_downloading);
    task = executor.submit(() -> {
      File file = null;
      try {
        file = downloadTarget();
        current.download(target, file, (written, total) -> {
          // Whole percent of bytes written. For example, 524288 of 2097152 bytes gives 25, and
          // only a change from the last value is posted.
          int percent = (int) (written * 100 / total);
          if (percent != lastPercent) {
            lastPercent = percent;
            post(token, () -> status.setText(activity
                .getString(R.string.update_progress, percent)));
          }
        });
        // Verification runs on the worker, before the UI ever sees the file.
        verify(target, file);
        File done = file;
        // This skips post so that a stale result still reaches code that deletes its file, instead
        // of leaving it in the cache.
        activity.runOnUiThread(() -> {
          if (destroyed || !foreground || token != generation || activity.isFinishing()) {
            done.delete();
            return;
          }
          busy = false;
          verifiedFile = done;
          status.setText(R.string.update_ready);
          render();
        });
      } catch (Exception failed) {
        // A partial or rejected file is deleted on any failure.
        if (file != null) file.delete();
        post(token, () -> {
          busy = false;
          status.setText(R.string.update_download_failed);
          render();
        });
      }
    });
  }

  @SuppressWarnings("deprecation")
  private static long code(PackageInfo info) {
    // API 28 and later report the long version code; older versions only have the int field.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode() : info.versionCode;
  }

  @SuppressWarnings("deprecation")
  private static String signer(PackageInfo info) throws Exception {
    // Exactly one signer is required, and the result is the hex SHA-256 of that certificate. A
    // missing or multi-signer set throws.
    Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && info.signingInfo != null
        ? info.signingInfo.getApkContentsSigners() : info.signatures;
    UpdateSpec.require(signatures != null && signatures.length == 1, "Firma no válida");
    return UpdateTransport.hex(
        MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
  }

  @SuppressWarnings("deprecation")
  private void verify(UpdateSpec target, File file) throws Exception {
    PackageManager manager = activity.getPackageManager();
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flags);
    PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    UpdateSpec.require(archive != null && archive.applicationInfo != null,
        "Archivo Android no válido");
    UpdateSpec.require(target.isNewer(code(current), Build.VERSION.SDK_INT),
        "No es una actualización nueva");
    UpdateSpec.verifyArchive(target, archive.packageName, code(archive), archive.versionName,
        archive.applicationInfo.minSdkVersion, archive.applicationInfo.targetSdkVersion,
        current.applicationInfo.targetSdkVersion,
        (archive.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        signer(archive), signer(current), Build.VERSION.SDK_INT);
    // The size is compared before hashing, so a file of the wrong length is rejected without being
    // read.
    UpdateSpec.require(file.length() == target.bytes, "Descarga incompleta");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[32 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    // equals is case-sensitive, so the catalog hash must be spelled exactly as UpdateTransport.hex
    // writes it.
    UpdateSpec.require(UpdateTransport.hex(digest.digest()).equals(target.sha256),
        "El archivo cambió");
  }

  private void confirmInstall() {
    // Only the positive button acts; it calls install, which repeats these guards because the
    // dialog can be answered later.
    if (!foreground || busy || available == null || verifiedFile == null || fromPlay()) return;
    new AlertDialog.Builder(activity)
        .setTitle(R.string.update_confirm_title)
        .setMessage(R.string.update_confirm_body)
        .setNegativeButton(R.string.update_later, (dialog, which) -> {})
        .setPositiveButton(R.string.update_install, (dialog, which) -> install())
        .show();
  }

  private void install() {
    if (!foreground || busy || available == null || verifiedFile == null || fromPlay()) return;
    // On API 26 and later, without permission to install packages, this opens this app's settings
    // page and returns. The user has to tap install again after granting it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !activity.getPackageManager().canRequestPackageInstalls()) {
      status.setText(R.string.update_permission);
      try {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName())));
      } catch (ActivityNotFoundException | SecurityException unavailable) {
        status.setText(R.string.update_permission_failed);
      }
      return;
    }
    // The file is verified again right before it goes to the installer, because it stayed in the
    // cache since download.
    UpdateSpec target = available;
    File file = verifiedFile;
    long token = begin();
    status.setText(R.string.update_verifying);
    task = executor.submit(() -> {
      try {
        verify(target, file);
        post(token, () -> {
          // busy is cleared before launching, so the buttons work when the user comes back.
          busy = false;
          render();
          try {
            // getUriForFile throws IllegalArgumentException when no provider with this authority
            // covers the file, and that case is caught below.
            Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".updates", file);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // EXTRA_RETURN_RESULT asks the installer to return a result to the activity under this
            // request code.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // installerStarted is set before launching, so a destroy during installation keeps the
            // file. It is reset if launching throws.
            installerStarted = true;
            activity.startActivityForResult(intent, 8041);
            status.setText(R.string.update_installer_opened);
          } catch (ActivityNotFoundException | SecurityException
              | IllegalArgumentException unavailable) {
            installerStarted = false;
            status.setText(R.string.update_install_failed);
          }
        });
      } catch (Exception failed) {
        post(token, () -> {
          busy = false;
          // A failed re-verification discards the file, so the user must download again.
          discardFile();
          status.setText(R.string.update_download_failed);
          render();
        });
      }
    });
  }
}
