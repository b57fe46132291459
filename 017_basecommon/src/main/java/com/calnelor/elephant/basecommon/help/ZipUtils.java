/*
 * Packs a directory tree into a zip file next to it by walking the tree and streaming each regular
 * file into its own entry.
 */
package com.calnelor.elephant.basecommon.help;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具
 */
public class ZipUtils {

    /**
     * 把目录压缩为同名的 .zip 文件（与目录同级），条目路径相对该目录
     */
    public static void zip(String folderPath) {
        Path folder = Paths.get(folderPath);
        try (OutputStream out = Files.newOutputStream(Paths.get(folderPath + ".zip"));
             ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(folder)) {
            // Only regular files get entries, so empty directories are not stored. For example,
            // /tmp/a/b/c.txt becomes entry "b/c.txt" in /tmp/a.zip.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Backslashes become forward slashes because zip entry names use '/'.
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
