/*
 * Validates a request and stores it as a ticket source file record for the caller's tenant. check
 * rejects a request that has no file URL, or whose type is neither the PDF nor the OFD enum code.
 * process then builds a TicketSourceFile from the request's URL, type, invoice number, code and
 * type, stamps it with the tenant of the user held in UserInfoHolder, and answers the id that
 * insertSourceFile returns.
 */
package com.calnelor.elephant.image.controller.ticketsourcefile.process;

import com.calnelor.elephant.basecommon.enums.common.SourceFileTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.UploadFileRequest;
import com.calnelor.elephant.image.core.domain.ticket.TicketSourceFileService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketSourceFile;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Takes in an electronic ticket's source file (pdf or ofd, by URL): records it as the ticket source
 * file that the ticket checks look up by invoice number, code and type. Answers the record's id.
 */
@Service
public class UploadFileProcess extends AbstractProcess<UploadFileRequest, Long> {

    @Autowired
    private TicketSourceFileService ticketSourceFileService;

    @Override
    protected void check(UploadFileRequest request) throws ValidationException {
        // The base checks run first, so a failure there is thrown before these field checks are
        // reached.
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getFileUrl())) {
            throw new ValidationException("源文件地址【fileUrl】不能为空");
        }
        // Each code is compared with equals, so only those two exact values pass and a null
        // fileType is rejected too.
        if (!SourceFileTypeEnum.PDF.getCode().equals(request.getFileType()) && !SourceFileTypeEnum.OFD.getCode().equals(request.getFileType())) {
            throw new ValidationException("源文件类型【fileType】只能是pdf或ofd");
        }
    }

    @Override
    protected CommonResponse<Long> process(UploadFileRequest request) throws RuntimeException {
        // The tenant comes from the current user in UserInfoHolder; the request carries no tenant
        // of its own.
        IAuthorizedUser user = UserInfoHolder.get();
        TicketSourceFile file = new TicketSourceFile();
        file.setTenantId(user.getTenantId());
        file.setFileUrl(request.getFileUrl());
        file.setFileType(request.getFileType());
        // Invoice number, code and type are copied without any check here and may be null.
        file.setInvoiceNo(request.getInvoiceNo());
        file.setInvoiceCode(request.getInvoiceCode());
        file.setInvoiceType(request.getInvoiceType());
        return CommonResponse.ok("上传成功", ticketSourceFileService.insertSourceFile(file));
    }
}
