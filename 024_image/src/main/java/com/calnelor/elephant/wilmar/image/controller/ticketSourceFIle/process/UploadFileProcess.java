/*
 * Validates an upload request, builds a TaskFileEntity from it and from the signed-in user, and
 * passes the task to the file convert service, returning that call's result as the response
 * payload. check allows only a non-empty file URL and a file type equal to the PDF or OFD code.
 * process copies the request's fields onto the task.
 */
package com.calnelor.elephant.wilmar.image.controller.ticketSourceFIle.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.SourceFileTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.UploadFileRequest;
import com.calnelor.elephant.wilmar.image.core.expand.FileConvertService;
import com.calnelor.elephant.wilmar.image.core.repository.model.TaskFileEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Date;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Takes in a ticket's source file: records it as a file task, whose conversion to an image then
 * saves the image and the ticket (OFD at once, PDF when the conversion result is polled). Answers
 * the task id.
 */
@Service
public class UploadFileProcess extends AbstractProcess<UploadFileRequest, Long> {

    @Autowired
    private FileConvertService fileConvertService;

    @Override
    protected void check(UploadFileRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getFileUrl())) {
            throw new ValidationException("源文件地址【fileUrl】不能为空");
        }
        // Both comparisons call equals on the enum code, so a null fileType, or any value other
        // than the two codes, fails both and is refused.
        if (!SourceFileTypeEnum.PDF.getCode().equals(request.getFileType()) && !SourceFileTypeEnum.OFD.getCode().equals(request.getFileType())) {
            throw new ValidationException("源文件类型【fileType】只能是pdf或ofd");
        }
    }

    @Override
    protected CommonResponse<Long> process(UploadFileRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        TaskFileEntity task = new TaskFileEntity();
        task.setTenantId(user.getTenantId());
        task.setCreateUserId(user.getId());
        task.setCreateUserName(user.getUsername());
        // The source file's URL is kept in the task's imageUrl field.
        task.setImageUrl(request.getFileUrl());
        task.setFileType(request.getFileType());
        task.setSystemOrig(request.getSystemOrig());
        task.setInvoiceNo(request.getInvoiceNo());
        task.setInvoiceCode(request.getInvoiceCode());
        // The whole request is also kept as JSON, so any fields without a column of their own stay
        // on record.
        task.setMessageInfo(JSONObject.toJSONString(request));
        // The start time is stamped when the task is built, before the conversion call.
        task.setStartTime(new Date());
        return CommonResponse.ok("上传成功", fileConvertService.fileConvert(task));
    }
}
