package com.calnelor.elephant.wilmar.image.controller.common.process;

import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.vaildate.Validator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * 文件下载：http地址直接拉取，否则从文件服务读取
 */
@Service
public class DownloadProcess implements Validator {
    private Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private FileManager fileManager;

    public ResponseEntity<byte[]> execute(String fileName, String key) throws RuntimeException {
        checkEmpty(fileName, "文件不存在");
        checkEmpty(key, "文件不存在");

        // Falls back to the raw name if encoding throws. URLEncoder turns spaces into '+', so "a
        // b.pdf" is sent as "a+b.pdf".
        String encodedName = fileName;
        try {
            encodedName = URLEncoder.encode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
        }

        // Any key starting with "http", including https, is fetched from that URL. Every other key
        // is looked up in the file service.
        if (key.startsWith("http")) {
            try (InputStream is = HttpUtils.doGetInputStream(key)) {
                // The whole file is held in memory, and its length sets Content-Length.
                byte[] bytes = StreamUtils.copyToByteArray(is);
                // The extension is the text after the last '.', for example "report.pdf" gives
                // "pdf". A name with no dot passes the whole name, because lastIndexOf returns -1.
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

        // Reached only after an IOException has been logged. The caller gets 404 instead of the
        // error, while runtime exceptions still propagate.
        return ResponseEntity.notFound().build();
    }
}
