/*
 * Compresses text with Deflater and restores it with InflaterInputStream, with encode and decode
 * adding a Base64 layer so the result can travel as a string. Both sides use the default zlib
 * wrapper, so decode reverses any encode output, whatever the level.
 */
package com.calnelor.elephant.basecommon.help;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

import org.springframework.util.Base64Utils;

/**
 * 字符串压缩工具类.
 */
public class CompressionUtils {

  private static final int BUFFER_SIZE = 1024;

  private static final int EOF = -1;

  /**
   * 压缩字符串.
   */
  public static byte[] compress(String value, int level) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // The level must be 0 to 9 or Deflater.DEFAULT_COMPRESSION; any other value makes the
    // constructor throw.
    Deflater deflater = new Deflater(level);
    try {
      deflater.setInput(value.getBytes(StandardCharsets.UTF_8));
      // finish marks the input complete; without it finished never turns true and the loop below
      // would not end.
      deflater.finish();
      final byte[] buf = new byte[BUFFER_SIZE];

      while (!deflater.finished()) {
        int count = deflater.deflate(buf);
        bos.write(buf, 0, count);
      }
    } finally {
      // end frees the deflater's native memory even if compression throws.
      deflater.end();
    }
    return bos.toByteArray();
  }

  /**
   * 解压字符数组.
   */
  public static byte[] uncompress(byte[] value) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ByteArrayInputStream bais = new ByteArrayInputStream(value);
    InflaterInputStream iis = new InflaterInputStream(bais);
    final byte[] buf = new byte[BUFFER_SIZE];

    // Reads in 1024-byte chunks until the stream reports end of data with -1.
    while (true) {
      int c = iis.read(buf);
      if (c == EOF) {
        break;
      }
      baos.write(buf, 0, c);
    }
    baos.flush();

    return baos.toByteArray();
  }

  /**
   * 压缩json字符串.
   */
  public static String encode(String json, int level) {
    return Base64Utils.encodeToString(compress(json, level));
  }

  /**
   * 压缩json字符串.
   */
  public static String encode(String json) {
    // Uses the fastest level, trading size for speed.
    return encode(json, Deflater.BEST_SPEED);
  }

  /**
   * 解压json字符串.
   */
  public static String decode(String base64) {
    // Invalid Base64 throws IllegalArgumentException here, outside the try; only decompression
    // failures are turned into null.
    byte[] compressed = Base64Utils.decodeFromString(base64);
    try {
      byte[] uncompressed = uncompress(compressed);
      return new String(uncompressed, StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    }
  }
}
