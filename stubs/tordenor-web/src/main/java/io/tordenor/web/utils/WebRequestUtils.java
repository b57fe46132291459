// Stand-in for the tordenor web library (not served): only what the folders call.
package io.tordenor.web.utils;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class WebRequestUtils {
    private WebRequestUtils() {
    }

    /** Every value of each named header, by name. */
    public static Map<String, Enumeration<String>> getHeaders(HttpServletRequest request, String... names) {
        Map<String, Enumeration<String>> headers = new LinkedHashMap<>();
        for (String name : names) {
            headers.put(name, request.getHeaders(name));
        }
        return headers;
    }
}
