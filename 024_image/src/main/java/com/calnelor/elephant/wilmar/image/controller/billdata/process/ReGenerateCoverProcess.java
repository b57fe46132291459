/*
 * Regenerates a bill's cover list image from a given URL. check requires a bill code and a URL.
 * process loads the bill, requires it to have a serial number, and updates the ticket serial
 * number. It then saves the image by building a SaveImageOrCopyRequest of type MAKE_COVER and
 * executing SaveImageOrCopyBase64Process. The delegate's response code decides success, and its
 * message is passed on when it fails.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.enums.image.ImageOperateTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.ReGenerateCoverRequest;
import com.calnelor.elephant.wilmar.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.wilmar.image.controller.image.process.SaveImageOrCopyBase64Process;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReGenerateCoverProcess extends AbstractProcess<ReGenerateCoverRequest, Boolean> {

    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private SaveImageOrCopyBase64Process saveImageOrCopyBase64Process;
    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected void check(ReGenerateCoverRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCode(), "billCode不能为空");
        checkEmpty(request.getUrl(), "url不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(ReGenerateCoverRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // 检查单据对象是否存在
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
        // A missing bill ends the request with a failed response before anything is changed.
        if (null == billEntity) {
            return CommonResponse.failed("未找到单据数据，无法生成清单;");
        }
        // The serial number is needed for the update below, so a bill without one stops here.
        if (ValidatorUtil.isEmpty(billEntity.getSerialNumber())) {
            return CommonResponse.failed("未找到流水号，无法生成清单;");
        }
        // 更新流水号
        billImageTicketService.updateTicketSerialNumber(authorizedUser.getTenantId(), billEntity.getBillCode(), billEntity.getSerialNumber(), "生成清单");
        // 保存影像
        SaveImageOrCopyRequest saveImageOrCopyRequest = new SaveImageOrCopyRequest();
        // The serial number update has already run at this point, so a failed save below does not
        // undo it.
        saveImageOrCopyRequest.setBillCode(billEntity.getBillCode());
        // The URL goes in as the image content, and the bill code is used both as the bill code
        // and as rid.
        saveImageOrCopyRequest.setImageContent(request.getUrl());
        saveImageOrCopyRequest.setType(ImageOperateTypeEnum.MAKE_COVER.getCode());
        saveImageOrCopyRequest.setRid(billEntity.getBillCode());
        // The save runs through the other process's execute with 0L as its first argument, and
        // only the code and message of its response are used.
        CommonResponse<Boolean> response = saveImageOrCopyBase64Process.execute(0L, saveImageOrCopyRequest);
        // Only a code equal to CommonResponse.OK counts as success; any other code returns the
        // delegate's message as a failure.
        if (CommonResponse.OK.equals(response.getCode())) {
            return CommonResponse.ok("生成清单成功");
        }
        return CommonResponse.failed(response.getMessage());
    }
}
