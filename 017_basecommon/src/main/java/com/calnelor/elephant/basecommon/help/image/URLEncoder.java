/*
 * Percent-encodes text byte by byte after converting it with the given charset. A bit set built
 * once per encoder marks which ASCII characters are written as they are.
 */
package com.calnelor.elephant.basecommon.help.image;

import java.nio.charset.Charset;
import java.util.BitSet;

/**
 * URL编码：DEFAULT保留字母、数字、"-_.~"、"!$&'()*+,;="、":@/"，其余字节（含"?"、空格）编码为%XX
 */
public class URLEncoder {

    public static final URLEncoder DEFAULT = new URLEncoder("-_.~!$&'()*+,;=:@/");

    private final BitSet safe = new BitSet(128);

    private URLEncoder(String safeChars) {
        for (char c = 'a'; c <= 'z'; c++) {
            safe.set(c);
            safe.set(Character.toUpperCase(c));
        }
        for (char c = '0'; c <= '9'; c++) {
            safe.set(c);
        }
        safeChars.chars().forEach(safe::set);
    }

    public String encode(String path, Charset charset) {
        StringBuilder builder = new StringBuilder();
        for (byte b : path.getBytes(charset)) {
            // Masking turns the signed byte into 0–255. UTF-8 "é" gives 0xC3 and 0xA9, both at
            // least 128, so they become %C3%A9.
            int c = b & 0xff;
            if (c < 128 && safe.get(c)) {
                builder.append((char) c);
            } else {
                // The high and low nibbles become uppercase hex digits, so a space, 0x20, gives
                // %20.
                builder.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return builder.toString();
    }
}
