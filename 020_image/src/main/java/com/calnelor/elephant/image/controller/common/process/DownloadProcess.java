package com.calnelor.elephant.image.controller.common.process;

import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Service
public class DownloadProcess implements Validator {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private FileManager fileManager;

    @Autowired
    private RedisUtils redisUtils;

    /**
     * Both arguments must be non-empty and a user must be logged in, or a ValidationException is
     * thrown. Failures while opening the file return 404 instead.
     */
    public ResponseEntity<StreamingResponseBody> execute(String fileName, String key) throws RuntimeException {
        checkEmpty(fileName, "文件不存在");
        checkEmpty(key, "文件不存在");
        String encodedName = fileName;
        InputStream input = null;
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        try {
            // URLEncoder turns spaces into '+', so "a b.pdf" is sent as "a+b.pdf".
            encodedName = URLEncoder.encode(fileName, "UTF-8");
            // 以http开头的key按远程地址读取，否则从文件存储读取
            if (key.startsWith("http")) {
                input = HttpUtils.doGetInputStream(key);
            } else {
                input = fileManager.getFile(key);
            }
            // This effectively final copy is needed because the lambda cannot capture input, which
            // is reassigned.
            InputStream finalInput = input;
            StreamingResponseBody responseBody = outputStream -> {
                try {
                    // The copy runs after this method returns. The finally block closes the source
                    // even if the copy fails.
                    StreamUtils.copy(finalInput, outputStream);
                    outputStream.close();
                } finally {
                    finalInput.close();
                }
            };
            return ResponseEntity
                    .ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment;fileName=" + encodedName)
                    .contentType(fileManager.mediaType(fileName.substring(fileName.lastIndexOf(".") + 1)))
                    .body(responseBody);
        } catch (Exception e) {
            logger.error("下载失败", e);
            return ResponseEntity.notFound().build();
        }
    }

}
