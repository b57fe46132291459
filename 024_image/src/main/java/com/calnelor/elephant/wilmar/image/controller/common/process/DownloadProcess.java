/*
 * Serves a file download as a byte-array response. Keys starting with http are fetched over HTTP
 * only when their host matches a configured file-service address; other keys are read from file
 * storage. Both paths load the whole file into memory and set an attachment header with the
 * encoded name and a media type taken from the extension. A miss or an I/O failure gives 404.
 */
package com.calnelor.elephant.wilmar.image.controller.common.process;

import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * 文件下载：文件服务主机上的http地址直接拉取（其他地址按文件不存在处理），否则从文件服务读取
 */
@Service
public class DownloadProcess implements Validator {
    private Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private FileManager fileManager;

    /**
     * 文件服务（文件平台、OSS、MinIO）及影像地址前缀的地址，http的key只从这些主机读取
     */
    @Value("#{'${tower.storage.url:},${filestorage.oss.endpoint:},${filestorage.minio.endpoint:},${openapi.wilmar.imageUrlPrefix:},${openapi.wilmar.mkImageUrlPrefix:}'.split(',')}")
    private List<String> fileServerUrls;

    public ResponseEntity<byte[]> execute(String fileName, String key) throws RuntimeException {
        checkEmpty(fileName, "文件不存在");
        checkEmpty(key, "文件不存在");

        // The raw name is kept if encoding fails. URLEncoder turns spaces into '+', so "my
        // file.pdf" becomes "my+file.pdf" in the header.
        String encodedName = fileName;
        try {
            encodedName = URLEncoder.encode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
        }

        if (key.startsWith("http")) {
            // Keys pointing to any other host get 404 without a request being made.
            if (!isFileServerUrl(key)) {
                return ResponseEntity.notFound().build();
            }
            try (InputStream is = HttpUtils.doGetInputStream(key)) {
                byte[] bytes = StreamUtils.copyToByteArray(is);
                // The type comes from the text after the last dot, so "scan.v2.jpg" gives "jpg".
                // With no dot, the whole name is used.
                return ResponseEntity.ok()
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment;fileName=" + encodedName)
                        .contentType(fileManager.mediaType(fileName.substring(fileName.lastIndexOf(".") + 1)))
                        .contentLength(bytes.length)
                        .body(bytes);
            } catch (IOException e) {
                logger.error("下载失败", e);
            }
        } else {
            try (InputStream is = fileManager.getFile(key)) {
                // 文件存储中没有该文件时按文件不存在处理，不返回空文件
                if (null == is) {
                    return ResponseEntity.notFound().build();
                }

                byte[] bytes = StreamUtils.copyToByteArray(is);

                return ResponseEntity.ok()
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment;fileName=" + encodedName)
                        .contentType(fileManager.mediaType(fileName.substring(fileName.lastIndexOf(".") + 1)))
                        .contentLength(bytes.length)
                        .body(bytes);
            } catch (IOException e) {
                logger.error("下载失败", e);
            }
        }

        // Reached only after an IOException in either branch; the exception is logged and becomes
        // a 404.
        return ResponseEntity.notFound().build();
    }

    /**
     * 地址的主机（及端口）是文件服务的主机或其子域名（如OSS的bucket域名）
     */
    private boolean isFileServerUrl(String url) {
        // A key that is not a valid URI makes URI.create throw IllegalArgumentException, which is
        // not caught here.
        URI uri = URI.create(url);
        return null != uri.getHost() && fileServerUrls.stream().filter(ValidatorUtil::isNotEmpty)
                .map(s -> URI.create(s.contains("://") ? s : "http://" + s))
                .anyMatch(s -> uri.getPort() == s.getPort()
                        && (uri.getHost().equalsIgnoreCase(s.getHost()) || uri.getHost().toLowerCase().endsWith("." + s.getHost().toLowerCase())));
    }
}
