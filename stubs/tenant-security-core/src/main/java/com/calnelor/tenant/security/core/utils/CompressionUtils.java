// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.utils;

/** Deflate + Base64 of a JSON string, the form the user travels in through headers and tokens: 017's CompressionUtils. */
public final class CompressionUtils extends com.calnelor.elephant.basecommon.help.CompressionUtils {

    private CompressionUtils() {
    }
}
