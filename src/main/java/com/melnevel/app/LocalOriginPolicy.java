package com.melnevel.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

final class LocalOriginPolicy {
    private static final Pattern LABEL = Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");

    private LocalOriginPolicy() {
    }

    static String normalize(String raw, boolean ownDomainAuthorized) {
        try {
            // Rejected before parsing: over 300 characters, surrounding whitespace, percent
            // escapes or backslashes, so the checks below see the text as typed.
            if (raw == null || raw.length() > 300 || !raw.equals(raw.trim()) || raw.indexOf('%') >= 0 || raw.indexOf('\\') >= 0) {
                throw invalid();
            }
            URI uri = new URI(raw);
            String host = uri.getHost();
            // Only scheme, host and an optional port may be present: user info, query, fragment or
            // any path other than empty or "/" fails, and port 0 is refused.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || (!uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath()))
                    || uri.getPort() != -1 && (uri.getPort() < 1 || uri.getPort() > 65535)) {
                throw invalid();
            }
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            if (!isPrivateIpv4(normalizedHost) && !isLocalHostname(normalizedHost)
                    && !(ownDomainAuthorized && isOwnDomain(normalizedHost))) {
                throw invalid();
            }
            String expectedAuthority = normalizedHost + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
            // The raw authority must equal the host and port rebuilt from the parsed values,
            // ignoring case, so authority text that getHost and getPort do not account for is
            // rejected.
            if (!uri.getRawAuthority().equalsIgnoreCase(expectedAuthority)) {
                throw invalid();
            }
            return "https://" + normalizedHost + (uri.getPort() == 443 || uri.getPort() == -1 ? "" : ":" + uri.getPort());
        } catch (URISyntaxException error) {
            throw invalid();
        }
    }

    static boolean needsOwnDomainPermission(String canonical) {
        String host = URI.create(canonical).getHost();
        return !isPrivateIpv4(host) && !isLocalHostname(host);
    }

    private static boolean isPrivateIpv4(String host) {
        if (host == null || !host.matches("[0-9.]+")) {
            return false;
        }
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("0|[1-9][0-9]{0,2}")) {
                return false;
            }
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) {
                return false;
            }
        }
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
    }

    private static boolean isLocalHostname(String host) {
        return validDns(host) && host.endsWith(".local") && host.length() > ".local".length();
    }

    private static boolean isOwnDomain(String host) {
        if (!validDns(host) || !host.contains(".") || host.matches("[0-9.]+")
                || host.endsWith(".localhost") || host.endsWith(".invalid") || host.endsWith(".example")) {
            return false;
        }
        if (host.equals("app.shopdesk.example") || host.equals("shopdesk.example")) {
            return false;
        }
        String tld = host.substring(host.lastIndexOf('.') + 1);
        return tld.matches("[a-z]{2,63}") || tld.startsWith("xn--");
    }

    private static boolean validDns(String host) {
        if (host == null || host.length() > 253 || host.endsWith(".")) {
            return false;
        }
        for (String label : host.split("\\.", -1)) {
            if (!LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Usa la dirección HTTPS de tu servidor, sin rutas ni datos de acceso.");
    }
}
