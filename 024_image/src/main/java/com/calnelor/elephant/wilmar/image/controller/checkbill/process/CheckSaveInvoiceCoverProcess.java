/*
 * For each request entity that has a serial number, writes that serial number to the bill's
 * tickets, saves the entity's URL as the bill's cover image through SaveImageOrCopyBase64Process,
 * and, only when that save returns OK, sends the bill's scan-check data under the current user's
 * tenant and identity. check rejects an empty entity list. Entities without a serial number are
 * skipped. The response is the same success whatever happened to each entity.
 */
package com.calnelor.elephant.wilmar.image.controller.checkbill.process;

import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageOperateTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.wilmar.image.client.model.BillTicketBean;
import com.calnelor.elephant.wilmar.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.wilmar.image.controller.image.process.SaveImageOrCopyBase64Process;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *
 * @description: 校验发票封面保存处理
 */
@Service
public class CheckSaveInvoiceCoverProcess extends AbstractProcess<BaseBillCommitRequest, BillTicketBean> {

    /**
     * Stores the cover image; process calls it synchronously once per qualifying entity, passing
     * 0L as its first argument.
     */
    @Autowired
    private SaveImageOrCopyBase64Process saveImageOrCopyBase64Process;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected void check(BaseBillCommitRequest request) throws ValidationException {
        super.check(request);
        // process iterates the entity list with no further null or empty check, so the list is
        // guarded here.
        checkEmpty(request.getEntities(),"entities不能为空");
    }

    @Override
    protected CommonResponse<BillTicketBean> process(BaseBillCommitRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Every later call is scoped by this user's tenant id, so a missing user aborts with an
        // exception rather than a failed response.
        if (null == authorizedUser) throw new ValidationException("获取用户信息为空，请重新登陆");
        request.getEntities().forEach(r->{
            // An entity without a serial number gets no serial update, no cover and no send.
            if (ValidatorUtil.isNotEmpty(r.getSerialNumber())) {
                // The serial number is written before the cover is saved, so it stays written even
                // if the save below fails.
                billImageTicketService.updateTicketSerialNumber(authorizedUser.getTenantId(),r.getBillCode(),r.getSerialNumber(),"校验岗提交");
                SaveImageOrCopyRequest saveImageOrCopyRequest = new SaveImageOrCopyRequest();
                saveImageOrCopyRequest.setBillCode(r.getBillCode());
                saveImageOrCopyRequest.setImageContent(r.getUrl());
                saveImageOrCopyRequest.setType(ImageOperateTypeEnum.MAKE_COVER.getCode());
                saveImageOrCopyRequest.setRid(r.getBillCode());
                CommonResponse response =  saveImageOrCopyBase64Process.execute(0l,saveImageOrCopyRequest);
                // A non-OK save only skips the send for this entity; the loop goes on and the
                // failure is not reported.
                if (CommonResponse.OK.equals(response.getCode())) {
                    billImageTicketService.scanCheckSendData(authorizedUser.getTenantId(),r.getBillCode(),authorizedUser.getId(),authorizedUser.getUsername(), PageCodeEnum.SCAN_MANAGE.getCode());
                }
            }
        });
        // Returned even when some or all cover saves failed.
        return CommonResponse.ok("成功");
    }


}
