package com.calnelor.elephant.wilmar.image.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

/**
 * File helpers for remote files.
 */
public class FileUtils {

    /** Reads the file at the URL and returns its bytes in Base64. */
    public static String remoteFileToBase64(String fileUrl) {
        // The whole file is held in memory, and Base64 adds a third. A malformed URL is also an
        // IOException.
        try (InputStream in = new URL(fileUrl).openStream()) {
            return Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException("读取文件失败:" + fileUrl, e);
        }
    }
}
