/*
 * Accepts a borrowing application. `check` validates the request, and for a renewal it also looks
 * up the original application by workflow number within the request's tenant. `process` maps the
 * request to a `BorrowApplyEntity` through `BorrowMapper` and hands it to `BorrowService` to be
 * received, answering true with a success message. The class is a Spring service and is marked as
 * the default `Dispatch` target.
 */
package com.calnelor.elephant.archives.controller.borrow.process;

import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyRequest;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.enums.BorrowTypeEnum;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.mapper.BorrowMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.Map;

import javax.validation.ValidationException;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * @Description: 接收借阅申请
 **/
@Dispatch(isDefault = true)
@Service
public class BorrowReceiveProcess extends AbstractProcess<BorrowApplyRequest, Boolean> {

    private final BorrowMapper borrowMapper;
    private final BorrowService borrowService;

    public BorrowReceiveProcess(BorrowMapper borrowMapper, BorrowService borrowService) {
        this.borrowMapper = borrowMapper;
        this.borrowService = borrowService;
    }

    @Override
    protected void check(BorrowApplyRequest request) throws ValidationException {
        ValidateUtils.validate(request);
        // The end and start times are compared with a plain `<=`, so equal times fall into the
        // same case as an end time earlier than the start.
        ValidateUtils.checkArgument(request.getApplyEndTime() <= request.getApplyStartTime(), "结束时间不能大于等于开始时间");
        if (BorrowTypeEnum.RENEW.isValueEquals(request.getType())) {
            ValidateUtils.checkArgument(StringUtils.isBlank(request.getOrigFlowNo()), "原借阅工作流号不能为空");
            // The lookup is scoped by both flow number and tenant id. `MapUtils.isEmpty` treats a
            // null result and an empty map alike, so both are handled the same way by the check
            // below.
            Map<String, Object> applyMap = borrowService.getBorrowApply(request.getOrigFlowNo(), request.getTenantId());
            ValidateUtils.checkArgument(MapUtils.isEmpty(applyMap), "原工作流号不存在");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(BorrowApplyRequest request) throws RuntimeException {
        BorrowApplyEntity applyEntity = borrowMapper.map(request);
        borrowService.receiveBorrowApply(applyEntity);
        return CommonResponse.ok("接收成功", true);
    }
}
