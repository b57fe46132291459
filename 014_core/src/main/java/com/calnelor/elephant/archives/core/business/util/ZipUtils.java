package com.calnelor.elephant.archives.core.business.util;

import java.util.Base64;

/**
 * Base64 text for file bytes kept in the cache.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    public static String encodeBase64String(byte[] bytes) {
        // This uses the standard alphabet, with padding.
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decodeBase64(String text) {
        // Text that is not standard Base64, including URL-safe text, throws
        // IllegalArgumentException.
        return Base64.getDecoder().decode(text);
    }
}
