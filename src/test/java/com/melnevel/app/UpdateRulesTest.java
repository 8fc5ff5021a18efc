/*
 * Unit tests for the direct-update path. They cover UpdateSpec's field rules and archive checks,
 * DirectUpdatePanel.parse on catalog JSON, UpdateReminderPolicy's timing, and UpdateTransport
 * fetching the catalog and the archive. UpdateTransport takes a function from URL to connection,
 * so answer builds an in-memory HttpsURLConnection with a fixed status, length and body, and no
 * network is used. The download tests look at a TemporaryFolder to see which files survive a
 * failed or cancelled transfer.
 */
package com.melnevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateRulesTest {
    /**
     * Serves as the sha256 field for specs whose bytes are never downloaded. It is also the signer
     * value verifyArchive accepts, and a digest that never matches APK.
     */
    private static final String PINNED = "cd1223693f60228f03ebe439cedf9612cfaef482a0b93d3e453f2eca49b4c8c7";
    private static final String URL = "https://pos-vendor.example/downloads/Vertexly-1.0.40.apk";
    /**
     * Only the length and digest of these bytes matter to the tests.
     */
    private static final byte[] APK = "archive".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Uses the same hex form as UpdateTransport, so the value equals what a matching download is
     * checked against.
     */
    private static String sha(byte[] data) throws Exception {
        return UpdateTransport.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Every field is fixed except the expected length and digest: channel direct, version code 41,
     * name 1.0.40, minSdk 24.
     */
    private static UpdateSpec spec(long bytes, String sha256) {
        return new UpdateSpec("direct", "com.melnevel.app", 41, "1.0.40", URL, sha256, bytes, 24);
    }

    @Test
    public void specRefusesFieldsOutsideItsRules() {
        String sha = PINNED;
        // Each row breaks one rule: a channel other than direct, another package, version code 0
        // or above 2,100,000,000, a two-part name, a URL with a query, an uppercase digest, a
        // length of 0 or above 50,000,000, and minSdk 23 or 101.
        Object[][] refused = {{"store", "com.melnevel.app", 41L, "1.0.40", URL, sha, 1L, 24},
                {"direct", "com.other", 41L, "1.0.40", URL, sha, 1L, 24},
                {"direct", "com.melnevel.app", 0L, "1.0.40", URL, sha, 1L, 24},
                {"direct", "com.melnevel.app", 2_100_000_001L, "1.0.40", URL, sha, 1L, 24},
                {"direct", "com.melnevel.app", 41L, "1.0", URL, sha, 1L, 24},
                {"direct", "com.melnevel.app", 41L, "1.0.40", URL + "?x", sha, 1L, 24},
                {"direct", "com.melnevel.app", 41L, "1.0.40", URL, sha.toUpperCase(), 1L, 24},
                {"direct", "com.melnevel.app", 41L, "1.0.40", URL, sha, 0L, 24},
                {"direct", "com.melnevel.app", 41L, "1.0.40", URL, sha, 50_000_001L, 24},
                {"direct", "com.melnevel.app", 41L, "1.0.40", URL, sha, 1L, 23},
                {"direct", "com.melnevel.app", 41L, "1.0.40", URL, sha, 1L, 101}};
        for (Object[] f : refused) {
            assertThrows(IllegalArgumentException.class, () -> new UpdateSpec((String) f[0], (String) f[1],
                    (Long) f[2], (String) f[3], (String) f[4], (String) f[5], (Long) f[6], (Integer) f[7]));
        }
        UpdateSpec spec = spec(1, sha);
        // isNewer needs a higher version code and a high enough SDK. Code 41 over 40 at SDK 24
        // passes, the same code 41 fails, and minSdk 30 on SDK 29 fails.
        assertTrue(spec.isNewer(40, 24));
        assertFalse(spec.isNewer(41, 35));
        assertFalse(new UpdateSpec("direct", "com.melnevel.app", 41, "1.0.40", URL, sha, 1, 30).isNewer(40, 29));
    }

    @Test
    public void verifyArchiveRefusesInOrderUpToThePinnedSigner() {
        UpdateSpec spec = spec(1, PINNED);
        String[] messages = {"El archivo pertenece a otra aplicación", "La versión no coincide",
                "Android no es compatible con esta actualización", "No se instala una versión de pruebas",
                "La firma no corresponde a tu aplicación", "Firma de publicación no reconocida"};
        // The checks run in a fixed order. Each row fixes the previous row's failure, so its
        // message shows which check fires next: package, version, the fifth integer 33 against 34,
        // the boolean flag, two signer values that differ, and then two equal values that are not
        // PINNED.
        Runnable[] archives = {
                () -> UpdateSpec.verifyArchive(spec, "com.other", 40, "1.0.39", 30, 30, 34, true, "a", "b", 35),
                () -> UpdateSpec.verifyArchive(spec, "com.melnevel.app", 41, "1.0.39", 30, 30, 34, true, "a", "b", 35),
                () -> UpdateSpec.verifyArchive(spec, "com.melnevel.app", 41, "1.0.40", 24, 33, 34, true, "a", "b", 35),
                () -> UpdateSpec.verifyArchive(spec, "com.melnevel.app", 41, "1.0.40", 24, 34, 34, true, "a", "b", 35),
                () -> UpdateSpec.verifyArchive(spec, "com.melnevel.app", 41, "1.0.40", 24, 34, 34, false, "a", "b", 35),
                () -> UpdateSpec.verifyArchive(spec, "com.melnevel.app", 41, "1.0.40", 24, 34, 34, false, "a", "a", 35)};
        for (int i = 0; i < archives.length; i++) {
            assertEquals(messages[i], assertThrows(IllegalArgumentException.class, archives[i]::run).getMessage());
        }
        // With every check satisfied and both signer values equal to PINNED, no exception is
        // thrown.
        UpdateSpec.verifyArchive(spec, "com.melnevel.app", 41, "1.0.40", 24, 34, 34, false, PINNED, PINNED, 35);
    }

    @Test
    public void parseTakesIntegersOnlyAndChecksSchemaAndMinSdk() throws Exception {
        String good = "{\"schema\":1,\"channel\":\"direct\",\"applicationId\":\"com.melnevel.app\","
                + "\"versionCode\":41,\"versionName\":\"1.0.40\",\"url\":\"" + URL + "\",\"sha256\":\""
                + PINNED + "\",\"bytes\":7,\"minSdk\":24}";
        // Only whole JSON numbers are taken: 41.0 and "41" throw, as do schema 2 and minSdk 23.
        // 4294967320 is 2^32 + 24; it throws instead of wrapping around to the accepted 24.
        assertEquals(41, DirectUpdatePanel.parse(good).versionCode);
        for (String[] change : new String[][] {{"\"versionCode\":41", "\"versionCode\":41.0"},
                {"\"versionCode\":41", "\"versionCode\":\"41\""}, {"\"schema\":1", "\"schema\":2"},
                {"\"minSdk\":24", "\"minSdk\":23"}, {"\"minSdk\":24", "\"minSdk\":4294967320"}}) {
            assertThrows(change[1], Exception.class, () -> DirectUpdatePanel.parse(good.replace(change[0], change[1])));
        }
    }

    @Test
    public void reminderChecksOnceADayAndNotifiesEachVersionOnce() {
        // now is 10 days, or 864,000,000 ms.
        long day = 24L * 60 * 60 * 1000;
        long now = 10 * day;
        // A check is due once a full day has passed: a gap of one day minus 1 ms is refused and
        // exactly one day is allowed. A last time in the future, now + 1, also allows a check, and
        // either flag being false refuses it.
        assertTrue(UpdateReminderPolicy.shouldCheck(true, true, now, 0));
        assertFalse(UpdateReminderPolicy.shouldCheck(true, true, now, now - day + 1));
        assertTrue(UpdateReminderPolicy.shouldCheck(true, true, now, now - day));
        assertTrue(UpdateReminderPolicy.shouldCheck(true, true, now, now + 1));
        assertFalse(UpdateReminderPolicy.shouldCheck(false, true, now, 0));
        assertFalse(UpdateReminderPolicy.shouldCheck(true, false, now, 0));
        UpdateSpec spec = spec(1, PINNED);
        // Code 41 is announced when 40 is installed and the last announced code is 40. It is not
        // announced when 41 was already announced, when 41 is installed, or when there is no spec.
        assertTrue(UpdateReminderPolicy.shouldNotify(spec, 40, 35, 40));
        assertFalse(UpdateReminderPolicy.shouldNotify(spec, 40, 35, 41));
        assertFalse(UpdateReminderPolicy.shouldNotify(spec, 41, 35, 0));
        assertFalse(UpdateReminderPolicy.shouldNotify(null, 40, 35, 0));
    }

    /** A connection that answers with the given status, length and body. */
    private static HttpsURLConnection answer(int status, long length, InputStream body) {
        // Only the status, length and body carry data; every other override is inert, and a length
        // of -1 stands for a length that was not declared.
        return new HttpsURLConnection(null) {
            @Override public int getResponseCode() { return status; }
            @Override public long getContentLengthLong() { return length; }
            @Override public InputStream getInputStream() { return body; }
            @Override public String getCipherSuite() { return null; }
            @Override public Certificate[] getLocalCertificates() { return null; }
            @Override public Certificate[] getServerCertificates() { return null; }
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() {}
        };
    }

    private static UpdateTransport transport(int status, long length, byte[] body) {
        // A new ByteArrayInputStream is made for each connection, so every call reads the body
        // from the start.
        return new UpdateTransport(url -> answer(status, length, new ByteArrayInputStream(body)));
    }

    @Test
    public void transportRefusesBadCatalogs() throws Exception {
        // On status 200, catalog returns the body as text. A 302 throws instead of being followed.
        // A declared length of 16 KiB + 1 throws even with an empty body, and an undeclared length
        // throws once the body reaches 16 KiB + 1 bytes.
        assertEquals("{}", transport(200, 2, "{}".getBytes()).catalog());
        assertThrows(IOException.class, () -> transport(302, 2, "{}".getBytes()).catalog());
        assertThrows(IOException.class, () -> transport(200, 16 * 1024 + 1, new byte[0]).catalog());
        assertThrows(IOException.class, () -> transport(200, -1, new byte[16 * 1024 + 1]).catalog());
    }

    @Test
    public void transportDeletesDownloadsThatDoNotMatch() throws Exception {
        File good = new File(folder.getRoot(), "good.apk");
        // A matching download writes exactly the served bytes.
        transport(200, APK.length, APK).download(spec(APK.length, sha(APK)), good, (done, total) -> {});
        assertArrayEquals(APK, Files.readAllBytes(good.toPath()));
        // A second download to an existing file throws and leaves that file in place.
        assertThrows(IOException.class, () -> transport(200, APK.length, APK)
                .download(spec(APK.length, sha(APK)), good, (done, total) -> {}));
        assertTrue(good.exists());

        File bad = new File(folder.getRoot(), "bad.apk");
        UpdateSpec[] wrong = {spec(APK.length + 1, sha(APK)), spec(APK.length, PINNED)};
        long[] lengths = {APK.length, -1};
        // A wrong expected length or a wrong digest throws whether or not the length is declared,
        // and no file remains afterwards.
        for (UpdateSpec spec : wrong) {
            for (long length : lengths) {
                assertThrows(IOException.class, () -> transport(200, length, APK)
                        .download(spec, bad, (done, total) -> {}));
                assertFalse(bad.exists());
            }
        }
        // With no declared length, a body one byte longer than the spec expects throws and the
        // file is deleted, so the excess is caught while streaming.
        assertThrows(IOException.class, () -> transport(200, -1, APK)
                .download(spec(APK.length - 1, sha(APK)), bad, (done, total) -> {}));
        assertFalse(bad.exists());
    }

    @Test
    public void transportStopsOnCancel() {
        File file = new File(folder.getRoot(), "cancelled.apk");
        // The one-element array lets the stream's read method reach the transport that is being
        // built around it.
        UpdateTransport[] transport = new UpdateTransport[1];
        transport[0] = new UpdateTransport(url -> answer(200, APK.length, new ByteArrayInputStream(APK) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                // Cancelling during the first read makes download throw its cancellation message
                // and delete the partial file.
                transport[0].cancel();
                return super.read(buffer, offset, length);
            }
        }));
        IOException cancelled = assertThrows(IOException.class,
                () -> transport[0].download(spec(APK.length, sha(APK)), file, (done, total) -> {}));
        assertEquals("Descarga cancelada", cancelled.getMessage());
        assertFalse(file.exists());
    }
}
