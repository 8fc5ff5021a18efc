package com.melnevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the manifest's launcher does, for the tests and the example. */
final class AppStart {
    static final String STORE = "com.android.vending";

    private AppStart() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the installer that DirectDistribution reads; null means none, a direct install. */
    static void installer(String installer) {
        shadowOf(app().getPackageManager())
                .setInstallSourceInfo(app().getPackageName(), null, installer);
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type, String link) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (link != null) {
            intent.setData(Uri.parse(link));
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** The next activity that the app started, or null. */
    static Intent started() {
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
