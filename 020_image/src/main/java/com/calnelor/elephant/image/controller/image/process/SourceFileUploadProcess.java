/*
 * Uploads source files as attachments of one image by repackaging the request into an
 * UploadRequest whose parent is that image and running UploadAttachImageProcess on it; that
 * process's response is returned as it is.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.SourceFileUploadRequest;
import com.calnelor.elephant.image.client.model.UploadImageDTO;
import com.calnelor.elephant.image.client.model.UploadRequest;

import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 源文件上传：影像的源文件（如电子发票的原件）作为该影像的附件上传
 */
@Service
public class SourceFileUploadProcess extends AbstractProcess<SourceFileUploadRequest, Boolean> {

    @Autowired
    private UploadAttachImageProcess uploadAttachImageProcess;

    @Override
    protected void check(SourceFileUploadRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getImageId(), "影像ID不能为空!");
        // Both the target image id and at least one file are required before anything is built.
        checkEmpty(request.getInsertImageDTOList(), "源文件不能为空!");
    }

    @Override
    protected CommonResponse<Boolean> process(SourceFileUploadRequest request) throws RuntimeException {
        UploadRequest uploadRequest = new UploadRequest();
        // The image id becomes the parent of every uploaded attachment, and the public flag is
        // passed through unchanged.
        uploadRequest.setParentImageId(request.getImageId());
        uploadRequest.setIsPublic(request.getIsPublic());
        uploadRequest.setUploadImageDTOList(request.getInsertImageDTOList().stream().map(file -> {
            // Each file is copied field by field into a fresh UploadImageDTO; only the stream,
            // type and name are carried over, so any other DTO field stays unset.
            UploadImageDTO dto = new UploadImageDTO();
            dto.setFileStream(file.getFileStream());
            dto.setFileType(file.getFileType());
            dto.setFileName(file.getFileName());
            return dto;
        }).collect(Collectors.toList()));
        return uploadAttachImageProcess.execute(uploadRequest);
    }
}
