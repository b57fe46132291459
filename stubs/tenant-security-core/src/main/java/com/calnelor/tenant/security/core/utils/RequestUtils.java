// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class RequestUtils {
    private static final List<String> STATIC_SUFFIXES = Arrays.asList(".html", ".htm");

    private RequestUtils() {
    }

    /** Whether the URI names a static page (an HTML file) by its suffix; a controller reached by an image suffix is no page. */
    public static boolean isStaticPage(String uri) {
        if (uri == null) {
            return false;
        }
        String path = uri.toLowerCase(Locale.ROOT);
        return STATIC_SUFFIXES.stream().anyMatch(path::endsWith);
    }
}
