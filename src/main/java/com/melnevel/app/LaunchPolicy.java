/*
 * Builds launcher URLs from a configured origin. startUrl accepts only a bare HTTPS origin and
 * returns its lowercased host with an /android path. notificationUrl accepts a requested link only
 * if it is HTTPS on that same host with an allow-listed path, and returns null for anything else.
 */
package com.melnevel.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class LaunchPolicy {
  private LaunchPolicy() {}

  static String startUrl(String configuredOrigin) {
    try {
      URI origin = new URI(configuredOrigin);
      String path = origin.getRawPath();
      if (!"https".equals(origin.getScheme())
          || origin.getHost() == null
          || origin.getRawUserInfo() != null
          || origin.getRawQuery() != null
          || origin.getRawFragment() != null
          || (origin.getPort() != -1 && origin.getPort() != 443)
          || (path != null && !path.isEmpty() && !"/".equals(path))) {
        throw new IllegalArgumentException("A fixed HTTPS origin is required");
      }
      return "https://" + origin.getHost().toLowerCase(Locale.ROOT) + "/android";
    } catch (URISyntaxException | NullPointerException failed) {
      throw new IllegalArgumentException("A fixed HTTPS origin is required");
    }
  }

  static String notificationUrl(String configuredOrigin, String requested) {
    // Null input, text over 4096 characters, or any backslash is refused before parsing.
    if (requested == null || requested.length() > 4096 || requested.indexOf('\\') >= 0) return null;
    try {
      // A bad configured origin makes startUrl throw IllegalArgumentException, and this method
      // then returns null.
      URI origin = new URI(startUrl(configuredOrigin));
      URI target = new URI(requested);
      String path = target.getRawPath();
      if ("https".equals(target.getScheme())
          && origin.getHost().equalsIgnoreCase(target.getHost())
          && target.getRawUserInfo() == null
          && (target.getPort() == -1 || target.getPort() == 443)
          && path != null
          && (path.matches("/negocio/[A-Za-z0-9-]{1,80}/(?:pos(?:/avisos-inventario)?|bodega(?:/avisos-inventario|/wms)?)")
              || path.matches("/saas/negocio/[A-Za-z0-9-]{1,80}/estado")
              || path.equals("/saas/admin") || path.equals("/saas/admin/buzon"))
          && target.normalize().getRawPath().equals(path)) {
        return "https://" + origin.getHost() + path
            + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery())
            + (target.getRawFragment() == null ? "" : "#" + target.getRawFragment());
      }
    } catch (URISyntaxException | IllegalArgumentException ignored) {
    }
    return null;
  }
}
