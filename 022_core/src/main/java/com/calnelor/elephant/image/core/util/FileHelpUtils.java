/*
 * Downloads a URL fully into memory through Hutool's HttpUtil and hands the bytes back as a
 * stream, as Base64 text, or as a file type read from the first bytes. All three public methods go
 * through the private download, which logs and returns null on any exception. So each of them
 * returns null when the download fails.
 */
package com.calnelor.elephant.image.core.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.HexUtil;
import cn.hutool.http.HttpUtil;
import com.calnelor.elephant.image.core.business.enums.FileHeadTypeEnum;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 远程文件工具：按 URL 下载文件，取得流、Base64 或按文件头判断的文件类型
 */
public class FileHelpUtils {

    private static final Logger log = LoggerFactory.getLogger(FileHelpUtils.class);

    /**
     * 文件头判断类型时读取的字节数
     */
    private static final int HEAD_LENGTH = 10;

    private FileHelpUtils() {
    }

    /**
     * 下载 URL 的内容；下载失败返回 null
     */
    public static InputStream httpURlToStream(String fileUrl) {
        byte[] bytes = download(fileUrl);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /**
     * 下载 URL 的内容并转为 Base64；下载失败返回 null
     */
    public static String httpURlToBase64(String fileUrl) {
        byte[] bytes = download(fileUrl);
        return bytes == null ? null : Base64.encode(bytes);
    }

    /**
     * 按文件头判断 URL 文件的类型；无法下载或类型未知返回 null
     */
    public static FileHeadTypeEnum getFileUrlType(String fileUrl) {
        byte[] bytes = download(fileUrl);
        if (bytes == null) {
            return null;
        }
        // A file shorter than ten bytes uses all of its bytes. The head becomes uppercase hex,
        // since toLowerCase is false, and is looked up with fromCode; for example, 3 bytes give 6
        // hex characters.
        byte[] head = Arrays.copyOf(bytes, Math.min(bytes.length, HEAD_LENGTH));
        return FileHeadTypeEnum.fromCode(HexUtil.encodeHexStr(head, false));
    }

    private static byte[] download(String fileUrl) {
        try {
            return HttpUtil.downloadBytes(fileUrl);
        } catch (Exception e) {
            log.error("文件下载失败:{}", fileUrl, e);
            return null;
        }
    }
}
