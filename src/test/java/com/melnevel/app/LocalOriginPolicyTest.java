/*
 * Unit tests for LocalOriginPolicy. normalize reduces a typed origin to a lowercase scheme and
 * host plus any non-default port, or throws IllegalArgumentException. needsOwnDomainPermission
 * separates private addresses and .local names from other domains. normalize's boolean argument
 * decides whether those other domains are let through.
 */
package com.melnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocalOriginPolicyTest {
    @Test
    public void normalizeAcceptsPrivateAddressesAndLocalNames() {
        assertEquals("https://192.168.1.10", LocalOriginPolicy.normalize("https://192.168.1.10", false));
        // The scheme is lowercased and the trailing slash dropped; the non-default port 8443 is
        // kept, while 443 is removed on the next line.
        assertEquals("https://10.0.0.5:8443", LocalOriginPolicy.normalize("HTTPS://10.0.0.5:8443/", false));
        assertEquals("https://172.31.255.1", LocalOriginPolicy.normalize("https://172.31.255.1:443", false));
        assertEquals("https://caja-1.local", LocalOriginPolicy.normalize("https://Caja-1.LOCAL", false));
    }

    /**
     * A domain outside the private ranges and .local throws when the flag is false and passes when
     * it is true, including punycode labels. Even with the flag true, the listed names stay
     * refused, among them a .localhost name, a .invalid name, a single-label host, a public
     * address and a top-level label containing a digit.
     */
    @Test
    public void normalizeAcceptsOwnDomainOnlyWhenAuthorized() {
        assertThrows(IllegalArgumentException.class,
                () -> LocalOriginPolicy.normalize("https://pos.mitienda.com", false));
        assertEquals("https://pos.mitienda.com", LocalOriginPolicy.normalize("https://pos.mitienda.com", true));
        assertEquals("https://pos.xn--tienda-9za.xn--p1ai",
                LocalOriginPolicy.normalize("https://pos.xn--tienda-9za.xn--p1ai", true));
        for (String refused : new String[] {"https://app.shopdesk.example", "https://shop.localhost",
                "https://shop.invalid", "https://intranet", "https://8.8.8.8", "https://shop.c0m"}) {
            assertThrows(refused, IllegalArgumentException.class, () -> LocalOriginPolicy.normalize(refused, true));
        }
    }

    /**
     * All refused with the flag false: null, over-long input, a leading space, an encoded dot, a
     * backslash, http, user info, a query, a fragment, a path, ports 0 and 70000, an empty port,
     * an octet of 256, a leading-zero octet, and an empty or hyphen-led label.
     */
    @Test
    public void normalizeRefusesAnythingButSchemeHostAndPort() {
        for (String refused : new String[] {null, "https://10.0.0.1/" + "a".repeat(300), " https://10.0.0.1",
                "https://10.0.0.1%2e", "https://10.0.0.1\\", "http://10.0.0.1", "https://u@10.0.0.1",
                "https://10.0.0.1/?q", "https://10.0.0.1/#f", "https://10.0.0.1/admin", "https://10.0.0.1:0",
                "https://10.0.0.1:70000", "https://172.32.0.1", "https://192.168.1.256", "https://010.0.0.1",
                "https://.local", "https://-caja.local", "https://10.0.0.1:", "not a uri"}) {
            assertThrows(String.valueOf(refused), IllegalArgumentException.class,
                    () -> LocalOriginPolicy.normalize(refused, false));
        }
    }

    /**
     * Only the domain outside the private ranges and .local needs permission; adding a port does
     * not change the answer.
     */
    @Test
    public void ownDomainsNeedPermission() {
        assertFalse(LocalOriginPolicy.needsOwnDomainPermission("https://192.168.1.10:8443"));
        assertFalse(LocalOriginPolicy.needsOwnDomainPermission("https://caja.local"));
        assertTrue(LocalOriginPolicy.needsOwnDomainPermission("https://pos.mitienda.com"));
    }
}
