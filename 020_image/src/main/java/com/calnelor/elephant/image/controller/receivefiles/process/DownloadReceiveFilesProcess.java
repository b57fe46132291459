/*
 * Streams a received file back as a download: execute runs check to reject a missing id, then
 * process loads the record and reads its bytes either over HTTP or from file storage scoped by the
 * current user's tenant and user id. Both branches build the same attachment response, and a read
 * failure is logged and turned into a 404.
 */
package com.calnelor.elephant.image.controller.receivefiles.process;

import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.receivefiles.ReceiveFilesService;
import com.calnelor.elephant.image.core.repository.model.ReceiveFilesEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.IOException;
import java.io.InputStream;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * 下载图片
 *
 */
@Service
public class DownloadReceiveFilesProcess implements Validator {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ReceiveFilesService receiveFilesService;

    @Autowired
    private FileService fileService;


    /**
     * The request is accepted but not inspected here; only the id is required.
     */
    protected void check(Long id, BaseRequest request) throws ValidationException {
        if (id == null) {
            throw new ValidationException("主键不能为空");
        }
    }

    public ResponseEntity<byte[]> execute(Long id, BaseRequest request) {
        check(id, request);
        return process(id, request);
    }

    /**
     * The whole file is buffered into memory before responding, so the Content-Length header can
     * be set from the byte count.
     */
    protected ResponseEntity<byte[]> process(Long id, BaseRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        ReceiveFilesEntity entity= receiveFilesService.selectBillByReceiveFiles(id);
        checkEmpty(entity, "文件不存在");
        // 远程地址直接通过HTTP读取
        if(entity.getImageFileUrl().startsWith("http")) {
            try(InputStream inputStream = HttpUtils.doGetInputStream(entity.getImageFileUrl())){
                byte[] bytes = StreamUtils.copyToByteArray(inputStream);
                return ResponseEntity
                        .ok()
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment;fileName=" + entity.getId()+entity.getFileSuffix())
                        .contentType(fileService.mediaType(entity.getFileSuffix()))
                        .contentLength(bytes.length)
                        .body(bytes);
            }catch (IOException e) {
                // The exception is not rethrown after logging, so control falls through to the 404
                // response below.
                logger.error("下载失败" , e);
            }

        } else {
            try(InputStream inputStream =fileService.getFileInputStream(user.getTenantId(), user.getId(), entity.getImageFileUrl());){
                byte[] bytes = StreamUtils.copyToByteArray(inputStream);
                return ResponseEntity
                        .ok()
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment;fileName=" + entity.getId()+entity.getFileSuffix())
                        .contentType(fileService.mediaType(entity.getFileSuffix()))
                        .contentLength(bytes.length)
                        .body(bytes);
            }catch (IOException e) {
                logger.error("下载失败" , e);
            }
        }
        // Reached only when reading either stream threw an IOException, since both try blocks
        // return on success.
        return ResponseEntity.notFound().build();
    }

}
