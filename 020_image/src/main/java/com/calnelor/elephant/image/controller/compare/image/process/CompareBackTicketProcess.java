/*
 * Marks the chosen images of the current tenant as returned, for rescanning. check refuses an
 * empty id list. process makes one updateImageBackStatus call with the BACK return status, the
 * DEFAULT back reason, a fixed remark and the acting user's id and name.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 发票退扫: marks the chosen ticket images as returned, to be scanned again.
 */
@Service
public class CompareBackTicketProcess extends AbstractProcess<BillSelectAllRequest, Boolean> {

    @Autowired
    private CompareImageService imageService;

    @Override
    protected void check(BillSelectAllRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getIds(), "ids不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(BillSelectAllRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // The boolean from the service is returned as the data of a success response, so a false
        // result still arrives with the success message.
        boolean result = imageService.updateImageBackStatus(user.getTenantId(), request.getIds(), ImageReturnStatusEnum.BACK.getCode(),
                BackReasonEnum.DEFAULT.getCode(), "发票退扫", user.getId(), user.getUsername());
        return CommonResponse.ok("成功", result);
    }
}
