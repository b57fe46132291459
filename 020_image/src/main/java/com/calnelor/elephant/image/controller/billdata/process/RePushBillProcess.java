/*
 * Re-sends one submitted bill for downstream processing. The bill is looked up by code under the
 * current user's tenant. It is rejected if it is missing, not yet submitted, still calculating, or
 * flagged as an exception. Otherwise a message is published to syncBillTicket and an operation log
 * entry is written, and the success reply only confirms that the message was sent.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.image.client.model.RePushBillRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.operationlog.OperationLogService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.imagesaas.dict.BillDataStatus;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.OperationEntity;
import com.calnelor.imagesaas.dict.OperationType;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RePushBillProcess extends AbstractProcess<RePushBillRequest, Boolean> {

    private static final Logger log = LoggerFactory.getLogger(RePushBillProcess.class);

    private final BaseBillService    baseBillService;
    private final RabbitmqUtils      rabbitmqUtils;
    private final OperationLogService operationLogService;

    @Override
    protected void check(RePushBillRequest request) throws ValidationException {
        // Only the presence of the code is validated here; whether the bill exists is checked in
        // process, once the tenant is known.
        checkEmpty(request.getBillCode(), "billCodes不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(RePushBillRequest request) throws RuntimeException {

        IAuthorizedUser user = UserInfoHolder.get();

        // The lookup is scoped to the caller's tenant, so a code from another tenant is reported
        // as not existing.
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(user.getTenantId(), request.getBillCode());
        // 单据是否存在
        checkEmpty(billEntity, "单据不存在");
        // 单据未提交不可下发
        if (BillDataStatus._0.getCode().equals(String.valueOf(billEntity.getBillDataStatus()))) {
            // Each status field is turned into text with String.valueOf before comparing it with
            // the dictionary code, so a null field is compared as the text null.
            return CommonResponse.failed("单据未提交不可下发");
        }
        // 单据计算中判断
        if (!CalculateStatus._1.getCode().equals(String.valueOf(billEntity.getCalculateStatus()))) {
            // Unlike the other two checks this one is negated: any calculate status other than the
            // CalculateStatus._1 code blocks the push.
            return CommonResponse.failed("单据计算中不可下发");
        }
        // 单据异常判断
        if (YesNo._1.getCode().equals(String.valueOf(billEntity.getIsException()))) {
            return CommonResponse.failed("单据异常不可下发");
        }

        // 单据下发
        Map<String, Object> pushMap = Maps.newHashMap();
        // The body carries the source label, tenant id, bill code and bill type, while the tenant
        // code travels separately as a message header.
        pushMap.put("source", "下发单据");
        pushMap.put("tenantId", user.getTenantId());
        pushMap.put("billCode", billEntity.getBillCode());
        pushMap.put("billTypeCode", billEntity.getBillTypeCode());
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", user.getTenantCode());
        rabbitmqUtils.sendByDirectExchange("syncBillTicket", pushMap, headers);

        // The log is written only after the send returns, so an exception from the publish leaves
        // no push record.
        operationLogService.insertOperationLog(OperationEntity.BILL.getCode(), request.getBillCode(),
                OperationType.PUSH_BILL.getCode(), user.getUsername(), "");

        return CommonResponse.ok("发起下发成功，请稍后确认");
    }

    /**
     * Spring supplies the dependencies through this constructor, which lets the fields be final.
     */
    public RePushBillProcess(BaseBillService baseBillService,
                             RabbitmqUtils rabbitmqUtils,
                             OperationLogService operationLogService){
        this.baseBillService = baseBillService;
        this.rabbitmqUtils = rabbitmqUtils;
        this.operationLogService = operationLogService;
    }
}
