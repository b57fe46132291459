/*
 * Streams a stored received file back as a download. execute runs check and then process. process
 * looks up the record by id and reads its bytes from either a URL starting with "http" or the
 * FileManager store, then builds an attachment response. Any IOException while reading is logged
 * and turned into a 404 response rather than an error.
 */
package com.calnelor.elephant.wilmar.image.controller.receivefiles.process;

import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.wilmar.image.core.domain.receiveFiles.ReceiveFilesService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ReceiveFilesEntity;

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

@Service
public class DownloadReceiveFilesProcess implements Validator {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ReceiveFilesService receiveFilesService;

    @Autowired
    private FileManager fileManager;

    /**
     * Only the id is checked here; the request is not inspected.
     */
    protected void check(final Long id, final BaseRequest request) throws ValidationException {
        if (id == null) {
            throw new ValidationException("主键不能为空");
        }
    }

    public ResponseEntity<byte[]> execute(Long id, BaseRequest request) {
        check(id, request);
        return process(id, request);
    }

    protected ResponseEntity<byte[]> process(Long id, BaseRequest request) throws RuntimeException {
        ReceiveFilesEntity entity = receiveFilesService.selectBillByReceiveFiles(id);
        // Validator's checkEmpty is given the entity and a not-found message before any field of
        // entity is read below.
        checkEmpty(entity, "文件不存在");
        // The prefix test also matches "https" URLs. Any other value is treated as a FileManager
        // path.
        if (entity.getImageFileUrl().startsWith("http")) {
            // try-with-resources closes the remote stream even when the response is built and
            // returned from inside the block.
            try (final InputStream is = HttpUtils.doGetInputStream(entity.getImageFileUrl())) {
                // The whole file is read into memory first so that its exact length can be set as
                // Content-Length.
                byte[] bytes = StreamUtils.copyToByteArray(is);
                // The file name is the id followed by the stored suffix. For id 42 and suffix
                // ".pdf" the header reads attachment;fileName=42.pdf.
                return ResponseEntity.ok()
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment;fileName=" + entity.getId() + entity.getFileSuffix())
                        .contentType(fileManager.mediaType(entity.getFileSuffix()))
                        .contentLength(bytes.length)
                        .body(bytes);
            } catch (IOException e) {
                logger.error("下载失败", e);
            }
        } else {
            // Same response shape as the remote branch, only the source of the stream differs.
            try (InputStream is = fileManager.getFile(entity.getImageFileUrl())) {
                byte[] bytes = StreamUtils.copyToByteArray(is);
                return ResponseEntity.ok()
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment;fileName=" + entity.getId() + entity.getFileSuffix())
                        .contentType(fileManager.mediaType(entity.getFileSuffix()))
                        .contentLength(bytes.length)
                        .body(bytes);
            } catch (IOException e) {
                logger.error("下载失败", e);
            }
        }
        // Only reached after an IOException in either branch, since both successful paths return
        // early.
        return ResponseEntity.notFound().build();
    }
}
