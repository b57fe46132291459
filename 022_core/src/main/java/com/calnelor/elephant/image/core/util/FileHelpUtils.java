package com.calnelor.elephant.image.core.util;

import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.springframework.util.StreamUtils;

/** File helpers over HTTP URLs. */
public final class FileHelpUtils {

    private FileHelpUtils() {
    }

    /** The file at the URL, read whole and encoded as Base64. */
    public static String httpURlToBase64(String url) {
        try (InputStream input = HttpUtils.doGetInputStream(url)) {
            return Base64.getEncoder().encodeToString(StreamUtils.copyToByteArray(input));
        } catch (IOException e) {
            throw new ElephantException("读取文件失败：" + url, e);
        }
    }
}
