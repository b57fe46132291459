/*
 * Queues a recheck of one bill's exceptions and warnings for the current tenant. Before sending,
 * it refuses a bill that is missing, one that is already calculating, and one with no exceptions
 * and no warnings.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecheckBillTicketProcess extends AbstractKeyProcess<String, BaseRequest, Boolean> {

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private BaseBillService baseBillService;

    @Override
    protected CommonResponse<Boolean> process(String billCode, BaseRequest request) throws RuntimeException {

        IAuthorizedUser user = UserInfoHolder.get();

        // The lookup is scoped to the caller's tenant, so a code from another tenant finds
        // nothing.
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(user.getTenantId(), billCode);

        checkEmpty(billEntity, "单据不存在");

        // A bill already in the calculating state gets a failed response rather than an exception,
        // and no message is sent.
        if (CalculateStatusEnum.CALCULATING.getCode().equals(billEntity.getCalculateStatus())) {
            return CommonResponse.failed("单据计算中无需重新计算");
        }

        // Skipped only when both counts equal 0. A null count does not equal 0, so exception count
        // null with warning count 0 still queues a recheck.
        if (new Integer(0).equals(billEntity.getExceptionCount()) && new Integer(0).equals(billEntity.getWarningCount())) {
            return CommonResponse.failed("无异常无预警单据无需重新计算");
        }

        // The message carries a source label, the tenant id and the bill code.
        Map<String, Object> pushMap = Maps.newHashMap();
        pushMap.put("source", "单据异常重算接口触发");
        pushMap.put("tenantId", user.getTenantId());
        pushMap.put("billCode", billCode);

        // Published on a direct exchange under the name "reCheckBillTicket". The recheck itself
        // happens wherever that message is consumed, not in this method.
        rabbitmqUtils.sendByDirectExchange("reCheckBillTicket", pushMap);

        return CommonResponse.ok("成功", true);
    }
}
