/*
 * Robolectric tests of the direct-download update path. Each test writes a release catalog and APK
 * into a temporary folder that a local HTTPS DownloadServer serves. It then drives either the
 * launcher's update reminder or UpdateActivity's check, download and cancel buttons against that
 * catalog. The work finishes asynchronously, so tests wait on the panel with settle or on the
 * notification with reminder before asserting. Store installs are simulated through
 * AppStart.installer, which every test resets to null first.
 */
package com.melnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.browser.StandInBrowser;
import standin.downloads.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The 29 ASCII bytes of the phrase repeated 1000 times, so every release file is 29,000 bytes
     * and all releases share one SHA-256.
     */
    private static final byte[] APK = "not really an android archive".repeat(1000).getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File downloads;
    private DownloadServer server;

    @Before
    public void serve() throws Exception {
        // The server's root is the temporary folder itself, so a file written here is served under
        // /downloads/, the path used in each catalog URL.
        downloads = folder.newFolder("downloads");
        server = new DownloadServer(folder.getRoot());
        // Resets the installer so each test starts as a direct install; tests that need a store
        // install set AppStart.STORE themselves.
        AppStart.installer(null);
    }

    @After
    public void stop() {
        // Stops the HTTPS server so the next test's server can bind the same address again.
        server.close();
    }

    /** Writes the APK of a release and returns the catalog entry that describes it. */
    private JSONObject release(long code, String name, int minSdk) throws Exception {
        // The file name comes from versionName, so republishing the same name overwrites the
        // earlier APK.
        Files.write(new File(downloads, "Vertexly-" + name + ".apk").toPath(), APK);
        // A catalog that matches the written file: sha256 is the hex digest of APK and bytes is
        // 29,000. Tests that need a bad catalog override one field afterwards with put.
        return new JSONObject().put("schema", 1).put("channel", "direct")
                .put("applicationId", "com.melnevel.app").put("versionCode", code).put("versionName", name)
                .put("url", "https://pos-vendor.example/downloads/Vertexly-" + name + ".apk")
                .put("sha256", UpdateTransport.hex(MessageDigest.getInstance("SHA-256").digest(APK)))
                .put("bytes", APK.length).put("minSdk", minSdk);
    }

    private void publish(JSONObject catalog) throws Exception {
        // Each call overwrites the single catalog file, so the next check reads only the latest
        // publish.
        Files.writeString(new File(downloads, "android-latest.json").toPath(), catalog.toString());
    }

    private static UpdateActivity open() {
        // setup runs create, start and resume, so the panel's first check is already under way
        // when this returns.
        return Robolectric.buildActivity(UpdateActivity.class,
                new Intent(AppStart.app(), UpdateActivity.class).setAction(Intent.ACTION_VIEW)).setup().get();
    }

    /** Waits for the panel's work to end; the status it shows then. */
    private static String settle(UpdateActivity activity) throws Exception {
        View cancel = activity.findViewById(R.id.update_cancel);
        // The i == 0 term forces at least one 20 ms sleep and idle even while cancel is still
        // hidden, giving the click's work a chance to show it. After that it polls until cancel is
        // hidden, giving up after 500 rounds (about 10 s), and returns whatever status is shown
        // then.
        for (int i = 0; i < 500 && (i == 0 || cancel.getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(20);
            AppStart.idle();
        }
        return ((TextView) activity.findViewById(R.id.update_status)).getText().toString();
    }

    private static String click(UpdateActivity activity, int button) throws Exception {
        // performClick returns true only when a click listener ran, so a button with no handler
        // fails here.
        assertTrue(activity.findViewById(button).performClick());
        return settle(activity);
    }

    private static Notification reminder(int waitMillis) throws Exception {
        NotificationManager manager = AppStart.app().getSystemService(NotificationManager.class);
        // Polls for notification id 8042 every 20 ms; reminder(2000), for example, checks about
        // 100 times and returns null if nothing was posted.
        for (int waited = 0; waited < waitMillis && shadowOf(manager).getNotification(8042) == null; waited += 20) {
            Thread.sleep(20);
        }
        return shadowOf(manager).getNotification(8042);
    }

    private static String[] updateFiles() {
        // list() gives null when the updates folder does not exist, so a missing folder and an
        // empty one both count as zero files.
        String[] files = new File(AppStart.app().getCacheDir(), "updates").list();
        return files == null ? new String[0] : files;
    }

    @Test
    public void reminderNotifiesOncePerNewerVersion() throws Exception {
        // Version code 41 is newer than the installed 1.0.39 that the update screen test expects.
        publish(release(41, "1.0.40", 24));
        shadowOf(AppStart.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        StandInBrowser browser = StandInBrowser.install();
        AppStart.launch(VertexlyLauncherActivity.class, null);
        browser.open(AppStart.started());
        Notification notice = reminder(10_000);
        assertNotNull(notice);
        assertEquals(AppStart.app().getString(R.string.update_notice_title),
                notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(UpdateActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing the notifications and checked_at makes the next launch check again. The same
        // release 41 is still published, so no second reminder may appear within 2 s.
        AppStart.app().getSystemService(NotificationManager.class).cancelAll();
        AppStart.app().getSharedPreferences("vertexly_update_reminder", 0).edit().remove("checked_at").commit();
        AppStart.launch(VertexlyLauncherActivity.class, null);
        assertNull(reminder(2000));
    }

    @Test
    public void reminderSkipsStoreInstallsAndVersionsNotNewer() throws Exception {
        shadowOf(AppStart.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        StandInBrowser.install();
        publish(release(41, "1.0.40", 24));
        // For a store install the launcher must not check at all, so checked_at is never written.
        AppStart.installer(AppStart.STORE);
        AppStart.launch(VertexlyLauncherActivity.class, null);
        assertFalse(AppStart.app().getSharedPreferences("vertexly_update_reminder", 0).contains("checked_at"));

        // Release 40 is the installed version: the check runs and records checked_at but posts no
        // reminder.
        publish(release(40, "1.0.39", 24));
        AppStart.installer(null);
        AppStart.launch(VertexlyLauncherActivity.class, null);
        assertTrue(AppStart.app().getSharedPreferences("vertexly_update_reminder", 0).contains("checked_at"));
        assertNull(reminder(2000));
    }

    @Test
    public void updateScreenShowsVersionHidesPanelForStoreAndReturns() {
        UpdateActivity direct = open();
        assertEquals(AppStart.app().getString(R.string.update_screen_title),
                ((TextView) direct.findViewById(R.id.connection_brand)).getText().toString());
        assertEquals(AppStart.app().getString(R.string.update_current, "1.0.39"),
                ((TextView) direct.findViewById(R.id.update_version)).getText().toString());
        assertEquals(View.VISIBLE, direct.findViewById(R.id.direct_updates).getVisibility());
        direct.findViewById(R.id.open_cloud).performClick();
        assertEquals(VertexlyLauncherActivity.class.getName(),
                shadowOf(direct).getNextStartedActivity().getComponent().getClassName());
        assertTrue(direct.isFinishing());

        AppStart.installer(AppStart.STORE);
        // The activity is marked as not the task root between create and start. With that,
        // open_cloud below only finishes, starting nothing, unlike the direct case above.
        ActivityController<UpdateActivity> store = Robolectric.buildActivity(UpdateActivity.class).create();
        shadowOf(store.get()).setIsTaskRoot(false);
        store.start().resume();
        assertEquals(View.GONE, store.get().findViewById(R.id.direct_updates).getVisibility());
        store.get().findViewById(R.id.open_cloud).performClick();
        assertNull(shadowOf(store.get()).getNextStartedActivity());
        assertTrue(store.get().isFinishing());
    }

    @Test
    public void checkTellsNewerCurrentIncompatibleAndFailures() throws Exception {
        publish(release(41, "1.0.40", 24));
        UpdateActivity activity = open();
        // Opening the screen runs a check by itself, so settling without a click already shows the
        // newer version.
        assertEquals(activity.getString(R.string.update_available, "1.0.40"), settle(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_download).getVisibility());
        publish(release(40, "1.0.39", 24));
        assertEquals(activity.getString(R.string.update_current_ok), click(activity, R.id.update_check));
        assertEquals(View.GONE, activity.findViewById(R.id.update_download).getVisibility());
        // Same version code as the available case, but minSdk 36 makes it incompatible.
        publish(release(41, "1.0.40", 36));
        assertEquals(activity.getString(R.string.update_incompatible), click(activity, R.id.update_check));

        String failed = activity.getString(R.string.update_check_failed);
        String good = release(41, "1.0.40", 24).toString();
        // Each pair swaps one fragment of a valid catalog: schema 1 to 2, an integer versionCode
        // to 41.0, an extra character before the digest, and the APK name in the URL. Every case
        // must show update_check_failed; broken[1] names the case in the assertion message.
        for (String[] broken : new String[][] {{"\"schema\":1", "\"schema\":2"},
                {"\"versionCode\":41", "\"versionCode\":41.0"}, {"\"sha256\":\"", "\"sha256\":\"A"},
                {"Vertexly-1.0.40.apk", "Vertexly-1.0.41.apk"}}) {
            Files.writeString(new File(downloads, "android-latest.json").toPath(), good.replace(broken[0], broken[1]));
            assertEquals(broken[1], failed, click(activity, R.id.update_check));
        }
        // With the server stopped the check cannot connect and must show the same failure text.
        server.close();
        assertEquals(failed, click(activity, R.id.update_check));
    }

    @Test
    public void downloadChecksTheFileAndVerifyRefusesIt() throws Exception {
        // The catalog claims 29,001 bytes while the served file has 29,000.
        publish(release(41, "1.0.40", 24).put("bytes", APK.length + 1));
        UpdateActivity activity = open();
        settle(activity);
        String failed = activity.getString(R.string.update_download_failed);
        assertEquals(failed, click(activity, R.id.update_download));
        assertEquals(0, updateFiles().length);

        // A well-formed 64-digit digest that does not match the file.
        publish(release(41, "1.0.40", 24).put("sha256", "0".repeat(64)));
        click(activity, R.id.update_check);
        assertEquals(failed, click(activity, R.id.update_download));
        assertEquals(0, updateFiles().length);

        // Size and digest both match here, yet the download still ends in failure, leaves no file
        // and never shows the install button.
        publish(release(41, "1.0.40", 24));
        click(activity, R.id.update_check);
        assertEquals(failed, click(activity, R.id.update_download));
        assertEquals(0, updateFiles().length);
        assertEquals(View.GONE, activity.findViewById(R.id.update_install).getVisibility());

        // Cancel is clicked with no settle between, so it hits the running download. The status
        // must read cancelled and the partial file must be gone within 5 s.
        assertTrue(activity.findViewById(R.id.update_download).performClick());
        assertTrue(activity.findViewById(R.id.update_cancel).performClick());
        assertEquals(activity.getString(R.string.update_cancelled), settle(activity));
        for (int waited = 0; waited < 5000 && updateFiles().length > 0; waited += 20) {
            Thread.sleep(20);
        }
        assertEquals(0, updateFiles().length);
    }
}
