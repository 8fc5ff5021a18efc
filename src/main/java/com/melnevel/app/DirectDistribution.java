/*
 * Decides whether the in-app direct update path may run, based on which package the system records
 * as this app's installer. It answers true for any installer except the one package name it checks
 * against, and false if the lookup fails.
 */
package com.melnevel.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

final class DirectDistribution {
  private DirectDistribution() {}

  static boolean allowed(Context context) {
    try {
      PackageManager manager = context.getPackageManager();
      // API 30 and later read the installer from InstallSourceInfo; older versions use the legacy
      // call. Either can return null.
      String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? manager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
          : manager.getInstallerPackageName(context.getPackageName());
      // A null installer gives true, because equals(null) is false.
      return !"com.android.vending".equals(installer);
    } catch (PackageManager.NameNotFoundException | SecurityException unavailable) {
      return false;
    }
  }
}
