package com.melnevel.app;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.browser.StandInBrowser;

/**
 * Starts the app in the stand-in browser and prints what it shows. Not a test: run it with
 * mvn -B test -Dtest=LaunchExample [-Dinstaller=store] [-Dlink=https://...]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() {
        StandInBrowser browser = StandInBrowser.install();
        AppStart.installer("store".equals(System.getProperty("installer")) ? AppStart.STORE : null);
        AppStart.launch(VertexlyLauncherActivity.class, System.getProperty("link"));
        browser.open(AppStart.started());
        System.out.println("Browser shows: " + browser.url());
        for (ShortcutInfo shortcut : AppStart.app().getSystemService(ShortcutManager.class)
                .getDynamicShortcuts()) {
            System.out.println("Shortcut: " + shortcut.getId() + " -> "
                    + shortcut.getIntent().getComponent().getClassName());
        }
    }
}
