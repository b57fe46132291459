/*
 * Triggers a recalculation of a bill's exception results. Once the bill is found for the caller's
 * tenant, a message naming the source, tenant, bill code and bill type is published to the
 * billTicketExceptionQueueCompare direct exchange queue. An operation log entry is then written,
 * and success is returned as soon as the message is sent, without waiting for any outcome.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.image.client.model.ReCheckBillRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.operationlog.OperationLogService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.imagesaas.dict.OperationEntity;
import com.calnelor.imagesaas.dict.OperationType;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompareReCheckBillProcess extends AbstractProcess<ReCheckBillRequest, Boolean> {

    @Autowired
    private CompareBaseBillService baseBillService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private OperationLogService operationLogService;

    @Override
    protected void check(ReCheckBillRequest request) throws ValidationException {
        // Only the single bill code is required, although the error text refers to billCodes.
        checkEmpty(request.getBillCode(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(ReCheckBillRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // The bill must exist in the caller's tenant; otherwise checkEmpty stops the request with
        // a bill-does-not-exist error.
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(user.getTenantId(), request.getBillCode());
        checkEmpty(billEntity,"单据不存在");
        Map<String, Object> pushMap = Maps.newHashMap();
        // The source value marks this message as a recalculation request.
        pushMap.put("source", "重算");
        pushMap.put("tenantId", user.getTenantId());
        pushMap.put("billCode", billEntity.getBillCode());
        pushMap.put("billTypeCode", billEntity.getBillTypeCode());
        Map<String, Object> headers = new HashMap<>();
        // The tenant code travels as a message header, separate from the tenantId in the body.
        headers.put("tenantCode", user.getTenantCode());
        rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueueCompare", pushMap, headers);

        // Logged against the bill code from the request as a RE_CHECK_BILL operation on a BILL
        // entity, with the username and an empty final argument. The log is written only after the
        // message has been sent.
        operationLogService.insertOperationLog(OperationEntity.BILL.getCode(), request.getBillCode(), OperationType.RE_CHECK_BILL.getCode(),
                user.getUsername(), "");

        return CommonResponse.ok("重算成功");
    }
}
