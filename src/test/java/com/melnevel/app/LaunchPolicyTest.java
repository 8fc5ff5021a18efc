/*
 * Unit tests for LaunchPolicy's two static checks, run without the Android runtime. startUrl turns
 * a bare HTTPS origin into its start page or throws, and notificationUrl keeps a link only when it
 * stays on the given origin and matches a listed page; otherwise it returns null.
 */
package com.melnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LaunchPolicyTest {
    private static final String ORIGIN = "https://app.retail-origin.example";

    @Test
    public void startUrlNeedsAFixedHttpsOrigin() {
        // Host case and the default port 443 are normalized away, and "/android" replaces the root
        // path.
        assertEquals(ORIGIN + "/android", LaunchPolicy.startUrl("https://App.Retail-Origin.example:443/"));
        // User info, a query, a fragment, a non-default port, a path beyond the root, an empty
        // host, unparseable text and null each throw IllegalArgumentException.
        for (String refused : new String[] {"http://app.retail-origin.example", "https://user@host.example",
                "https://host.example/?q", "https://host.example/#f", "https://host.example:8443",
                "https://host.example/path", "https:///", "not a uri", null}) {
            assertThrows(String.valueOf(refused), IllegalArgumentException.class,
                    () -> LaunchPolicy.startUrl(refused));
        }
    }

    @Test
    public void notificationUrlKeepsAllowlistedPagesOnTheOrigin() {
        // Each listed path comes back unchanged on the origin.
        for (String path : new String[] {"/negocio/t-1/pos", "/negocio/t-1/pos/avisos-inventario",
                "/negocio/t-1/bodega", "/negocio/t-1/bodega/avisos-inventario", "/negocio/t-1/bodega/wms",
                "/saas/negocio/t-1/estado", "/saas/admin", "/saas/admin/buzon"}) {
            assertEquals(ORIGIN + path, LaunchPolicy.notificationUrl(ORIGIN, ORIGIN + path));
        }
        // Host case and port 443 are normalized, while the query, with its percent-encoded space,
        // and the fragment are kept as they are.
        assertEquals(ORIGIN + "/saas/admin?a=%20b#frag",
                LaunchPolicy.notificationUrl(ORIGIN, "https://APP.retail-origin.example:443/saas/admin?a=%20b#frag"));
    }

    @Test
    public void notificationUrlRefusesEverythingElse() {
        String longQuery = ORIGIN + "/saas/admin?" + "a".repeat(4096);
        // All of these return null rather than throw: a query 4096 characters long, a backslash,
        // an unlisted path, an 81-character segment, a dot-dot segment, a trailing slash, another
        // scheme, host or port, user info, and a broken percent escape.
        for (String refused : new String[] {null, longQuery, ORIGIN + "/saas/admin?x=\\",
                ORIGIN + "/negocio/t-1/caja", ORIGIN + "/negocio/" + "a".repeat(81) + "/pos",
                ORIGIN + "/negocio/t-1/../pos", ORIGIN + "/saas/admin/", "http://app.retail-origin.example/saas/admin",
                "https://other.example/saas/admin", "https://app.retail-origin.example:8443/saas/admin",
                "https://user@app.retail-origin.example/saas/admin", "https://app.retail-origin.example/saas/admin?%"}) {
            assertNull(refused, LaunchPolicy.notificationUrl(ORIGIN, refused));
        }
    }
}
