// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

/** Deflate + Base64 of a JSON string, the form the user travels in through headers and tokens. */
public final class CompressionUtils {
    private CompressionUtils() {
    }

    public static String encode(String json) {
        try (DeflaterInputStream in = new DeflaterInputStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)))) {
            return Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String decode(String base64) throws IOException {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
