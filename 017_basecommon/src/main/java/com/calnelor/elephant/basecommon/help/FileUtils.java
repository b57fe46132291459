/*
 * Static file helpers that rethrow IOException as UncheckedIOException, so callers need no
 * checked-exception handling. getFileSuffix works purely on the name string.
 */
package com.calnelor.elephant.basecommon.help;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 文件后缀（含点），忽略查询串；无后缀返回空串。例如 "a/b.png?x=1" 得 ".png"
     */
    public static String getFileSuffix(String fileName) {
        String name = StringHelp.safeToString(fileName);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Cutting at the last slash keeps a dot in a directory name from counting: "a.b/c" gives
        // "", while "a." gives "." and ".env" gives ".env".
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static byte[] readBytesFromFile(String filePath) {
        try {
            return Files.readAllBytes(Paths.get(filePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeByte2File(byte[] bytes, String dir, String fileName) {
        try {
            Files.createDirectories(Paths.get(dir));
            // Missing parent directories are created first, and an existing file is replaced.
            Files.write(Paths.get(dir, fileName), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void deleteDirectory(File directory) {
        try {
            // Deletes the directory and everything under it.
            org.apache.commons.io.FileUtils.deleteDirectory(directory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
