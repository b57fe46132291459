/*
 * Streams the stored file of an image copy back to the caller as an HTTP response body. execute
 * first rejects a missing id, then process looks the copy up under the current user's tenant. It
 * reads the file either from its own URL or through FileService, depending on the URL prefix. The
 * whole file is loaded into memory, and its media type is resolved by FileService from the stored
 * file type.
 */
package com.calnelor.elephant.image.controller.imagecopy.process;

import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.image.core.repository.model.ImageCopyEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.IOException;
import java.io.InputStream;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

@Service
public class GetImageCopyStreamProcess  implements Validator {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ImageCopyService imageCopyService;

    @Autowired
    private FileService fileService;



    /**
     * Only the id is validated; the request argument is accepted but not inspected here.
     */
    protected void check(Long imageCopyId, BaseRequest request) throws  ValidationException{
        if(imageCopyId == null){
            throw new ValidationException("主键不能为空");
        }
    }


    /**
     * check runs before process, so a null id is rejected before any lookup or read.
     */
    public ResponseEntity<byte[]> execute(Long imageCopyId, BaseRequest request){
        // 系统参数校验
        check(imageCopyId, request);
        // 请求处理
        return process(imageCopyId,request);
    }

    
    protected ResponseEntity<byte[]> process(Long imageCopyId, BaseRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // The lookup is scoped to the tenant of the user in UserInfoHolder. With no user, entity
        // stays null and goes straight to checkEmpty.
        final ImageCopyEntity entity = user == null ? null : imageCopyService.selectOne(user.getTenantId(), imageCopyId);
        checkEmpty(entity,"副本不存在");
        // Any URL starting with "http", including "https", is fetched directly. Anything else is
        // treated as a storage key and read through fileService with the tenant and user ids.
        if(entity.getFileUrl().startsWith("http")){
            //external
            try (InputStream is = HttpUtils.doGetInputStream(entity.getFileUrl())) {
                // The stream is read fully into a byte array so its size can be sent as
                // Content-Length; a 2048-byte file gives contentLength 2048.
                byte[] bytes = StreamUtils.copyToByteArray(is);
                return ResponseEntity
                        .ok()
                        .contentType(fileService.mediaType(entity.getFileType()))
                        .contentLength(bytes.length)
                        .body(bytes);

            } catch (IOException e) {
                // The IOException is logged and not rethrown, so control falls through to the
                // not-found response below.
                logger.error("下载失败",e);
            }


        }else{
            //oss
            try (InputStream is = fileService.getFileInputStream(user.getTenantId(),user.getId(),entity.getFileUrl())) {
                byte[] bytes = StreamUtils.copyToByteArray(is);
                return ResponseEntity
                        .ok()
                        .contentType(fileService.mediaType(entity.getFileType()))
                        .contentLength(bytes.length)
                        .body(bytes);
            } catch (IOException e) {
                logger.error("下载失败",e);
            }

        }

        // Reached only when either read path fails with an IOException.
        return ResponseEntity.notFound().build();

    }



}
