/*
 * Checks which URL the launcher hands to the browser. Each case launches an activity through
 * AppStart, opens the intent it started in StandInBrowser and reads the resulting URL. A plain
 * launch and any refused link land on START. An accepted link is passed on with its query and
 * fragment intact. The last test checks that the updates shortcut is published only when no
 * installer is recorded.
 */
package com.melnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.browser.StandInBrowser;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String START = "https://app.retail-origin.example/android";
    private static final String LINK = "https://app.retail-origin.example/negocio/tienda-1/pos?x=1#a";
    private StandInBrowser browser;

    @Before
    public void installBrowser() {
        browser = StandInBrowser.install();
    }

    /**
     * Each call launches a new activity; the browser's url reflects the most recent open.
     */
    private String open(Class<? extends VertexlyLauncherActivity> type, String link) {
        AppStart.launch(type, link);
        browser.open(AppStart.started());
        return browser.url();
    }

    @Test
    public void plainLaunchOpensStartUrl() {
        assertEquals(START, open(VertexlyLauncherActivity.class, null));
        // ConnectionActivity is passed as a subclass of VertexlyLauncherActivity and opens the
        // same start page on a plain launch.
        assertEquals(START, open(ConnectionActivity.class, null));
    }

    @Test
    public void allowlistedLinkOpensAndOthersOpenStartUrl() {
        assertEquals(LINK, open(VertexlyLauncherActivity.class, LINK));
        // A link on another path, on another host or over http falls back to START instead of
        // failing the launch.
        for (String refused : new String[] {"https://app.retail-origin.example/negocio/tienda-1/caja",
                "https://other.example/negocio/tienda-1/pos", "http://app.retail-origin.example/saas/admin"}) {
            assertEquals(refused, START, open(VertexlyLauncherActivity.class, refused));
        }
    }

    /**
     * On an activity that is already running, a new link that is on the list starts the browser
     * again. A link that is off the list starts nothing, so started() returns null rather than an
     * intent for START.
     */
    @Test
    public void newIntentWithAllowlistedLinkIsShown() {
        ActivityController<VertexlyLauncherActivity> controller =
                AppStart.launch(VertexlyLauncherActivity.class, null);
        browser.open(AppStart.started());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.retail-origin.example/saas/admin/buzon")));
        browser.open(AppStart.started());
        assertEquals("https://app.retail-origin.example/saas/admin/buzon", browser.url());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.retail-origin.example/otra")));
        assertNull(AppStart.started());
    }

    /**
     * With a null installer, which counts as a direct install, there is one dynamic shortcut,
     * "vertexly-updates", and it targets UpdateActivity. After an installer is set, the next
     * launch leaves the list empty, so the earlier shortcut is removed and not merely left out.
     */
    @Test
    public void launchAddsUpdatesShortcutForDirectInstallsOnly() {
        ShortcutManager shortcuts = AppStart.app().getSystemService(ShortcutManager.class);
        AppStart.installer(null);
        AppStart.launch(VertexlyLauncherActivity.class, null);
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
        assertEquals("vertexly-updates", shortcuts.getDynamicShortcuts().get(0).getId());
        assertEquals(UpdateActivity.class.getName(),
                shortcuts.getDynamicShortcuts().get(0).getIntent().getComponent().getClassName());
        AppStart.installer(AppStart.STORE);
        AppStart.launch(VertexlyLauncherActivity.class, null);
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
    }
}
