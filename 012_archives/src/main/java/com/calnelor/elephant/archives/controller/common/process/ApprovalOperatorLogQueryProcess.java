/*
 * Answers queries for the approval operation log of one archive entity. The request's entity code
 * must resolve to an EntityEnum constant. That constant, together with the resource id, type, sort
 * field and sort direction, goes to UnVoucherVolumeQueryFacade, and the facade's result is
 * returned in an ok CommonResponse.
 */
package com.calnelor.elephant.archives.controller.common.process;

import com.calnelor.elephant.archives.client.dto.ApprovalLogQueryRequest;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.query.UnVoucherVolumeQueryFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class ApprovalOperatorLogQueryProcess extends AbstractProcess<ApprovalLogQueryRequest, Object> {

    private final UnVoucherVolumeQueryFacade unVoucherVolumeQueryFacade;

    @Override
    protected void check(ApprovalLogQueryRequest approvalLogQueryRequest) throws ValidationException {
        ValidateUtils.validate(approvalLogQueryRequest);
        // Bean validation alone does not reject an entity code outside EntityEnum. A code that
        // EnumUtil cannot resolve fails this not-null check with the given message and never
        // reaches the facade.
        ValidateUtils.checkNotNull(EnumUtil.fromValue(EntityEnum.class, approvalLogQueryRequest.getEntityCode()),"对象代码错误");
    }

    @Override
    protected CommonResponse process(ApprovalLogQueryRequest request) throws RuntimeException {
        return CommonResponse.ok("查询成功", unVoucherVolumeQueryFacade.queryApprovalOperateLog(
                EnumUtil.fromValue(EntityEnum.class, request.getEntityCode()),
                request.getResourceId(),
                request.getType(),
                request.getOrderField(),
                request.getOrder()
        ));
    }
}
