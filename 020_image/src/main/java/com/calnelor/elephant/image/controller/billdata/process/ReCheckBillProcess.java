/*
 * Queues a recalculation for one bill and records it. The bill is looked up in the current user's
 * tenant, and a message with its tenant, code and type goes to the billTicketExceptionQueue direct
 * exchange route, with the tenant code as a header. A RE_CHECK_BILL operation log is then written
 * for the user. The log is written only after the send call returns, and the caller gets success
 * without waiting for any consumer of that queue.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.image.client.model.ReCheckBillRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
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

/**
 * 重算单据：把单据的单证异常预警重算放入队列，并记一条重算操作日志
 */
@Service
public class ReCheckBillProcess extends AbstractProcess<ReCheckBillRequest, Boolean> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private OperationLogService operationLogService;

    @Override
    protected void check(ReCheckBillRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCode(), "billCode不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(ReCheckBillRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(user.getTenantId(), request.getBillCode());
        // A code with no bill in this tenant stops here, before any message is sent or any log is
        // written.
        checkEmpty(billEntity, "单据不存在");
        Map<String, Object> pushMap = Maps.newHashMap();
        pushMap.put("source", "重算");
        pushMap.put("tenantId", user.getTenantId());
        // The code in the payload comes from the entity that was found, while the log below
        // records the code from the request.
        pushMap.put("billCode", billEntity.getBillCode());
        pushMap.put("billTypeCode", billEntity.getBillTypeCode());
        // The tenant code travels in the message headers, while the tenant id travels in the body.
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", user.getTenantCode());
        rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", pushMap, headers);
        // The log stores the requested code, the operator's username and an empty remark.
        operationLogService.insertOperationLog(OperationEntity.BILL.getCode(), request.getBillCode(), OperationType.RE_CHECK_BILL.getCode(),
                user.getUsername(), "");
        return CommonResponse.ok("重算成功", true);
    }
}
