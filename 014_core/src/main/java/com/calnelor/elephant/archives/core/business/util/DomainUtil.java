package com.calnelor.elephant.archives.core.business.util;

import java.net.URI;

/**
 * The cookie domain of a request URL: its host without the first label when the host has more
 * than two labels (a.example.com gives example.com); an IP address or a short host is kept.
 */
public final class DomainUtil {

    private DomainUtil() {
    }

    public static String getDomain(String url) {
        // A malformed URL makes URI.create throw IllegalArgumentException.
        String host = URI.create(url).getHost();
        if (host == null || host.matches("[0-9.]+") || host.split("\\.").length <= 2) {
            return host;
        }
        // Only the first label is dropped: a.b.example.com gives b.example.com.
        return host.substring(host.indexOf('.') + 1);
    }
}
