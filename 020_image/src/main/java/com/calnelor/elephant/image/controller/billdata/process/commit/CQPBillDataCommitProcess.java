/*
 * Commits a batch of bills for the CQP tenant. Each requested code is first checked by the
 * tenant-resolved ticket service. Codes that pass are loaded, and those with an image, no
 * exception flag and no exception count are locked, logged and sent to reCheckBillTicket for
 * recheck. The reply counts codes selected, updated, not updated and rejected by the check, plus
 * the rejection reasons.
 */
package com.calnelor.elephant.image.controller.billdata.process.commit;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.EntityObj;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.impl.billimageticket.DefaultBillImageTicketServiceImpl;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.util.BusinessLogMqUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.vavr.Tuple2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * CQP 租户的单据提交处理
 */
@Dispatch(tenantCode = "CQP")
@Service
public class CQPBillDataCommitProcess extends BillDataCommitProcess {

    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    /**
     * Resolves the bean of a given type for a tenant id; it is used to pick the checkCommit
     * implementation.
     */
    @Autowired
    private BeanDispatcher beanDispatcher;

    @Autowired
    private BusinessLogMqUtils businessLogMqUtils;

    @Override
    protected void check(BaseBillCommitRequest request) throws ValidationException{
        // The parent's validation runs first; entities must then be non-empty because every bill
        // code is taken from them.
        super.check(request);
        checkEmpty(request.getEntities(), "entities不能为空");
    }

    @Override
    protected CommonResponse<JSONObject> process(BaseBillCommitRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Without a logged-in user there is no tenant to scope the lookups, so the request is
        // rejected before any work.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // Duplicate codes are kept, so each occurrence is checked separately and counted in
        // selectedCount.
        List<String> billCodes = request.getEntities().stream().map(EntityObj::getBillCode).collect(Collectors.toList());

        // 判断是否满足提交，不满足的单据记录原因
        List<String> commitBillCodes = Lists.newArrayList();
        StringBuilder message = new StringBuilder();
        for (String billCode : billCodes) {
            // checkCommit returns a pair: _1 says whether the bill may be committed, and _2 holds
            // the reason otherwise, appended with one line per rejected bill.
            Tuple2<Boolean, String> commitStatus = beanDispatcher.dispatch(authorizedUser.getTenantId(), DefaultBillImageTicketServiceImpl.class)
                    .checkCommit(authorizedUser.getTenantId(), billCode);
            if (commitStatus._1) {
                commitBillCodes.add(billCode);
            } else {
                message.append(commitStatus._2 + "\n");
            }
        }
        int count = defaultCommit(authorizedUser.getTenantId(), authorizedUser.getTenantCode(), commitBillCodes);
        JSONObject result = new JSONObject();
        result.put("selectedCount", billCodes.size());
        result.put("successfulCount", count);
        // Example: 5 codes, 2 rejected by checkCommit, 3 passed of which one has an exception; if
        // each update returns 1, count is 2, giving selected 5, successful 2, failed 3 and
        // calculateCount 2, so failedCount includes both rejected and skipped bills.
        result.put("failedCount", billCodes.size() - count);
        result.put("calculateCount", billCodes.size() - commitBillCodes.size());
        result.put("message", message.toString());
        return  CommonResponse.ok("成功", result);
    }

    /**
     * 默认直接提交：锁定无异常的单据并发起复核
     * @param tenantId
     * @param tenantCode
     * @param billCodes
     * @return 更新的单据数
     */
    private int defaultCommit(Long tenantId, String tenantCode, List<String> billCodes) {
        // With no eligible codes no query runs, and nothing is locked or sent.
        if (ValidatorUtil.isEmpty(billCodes)) {
            return 0;
        }

        List<Long> updateIds = Lists.newArrayList();
        List<BaseBillEntity> list = baseBillService.selectBillDataByBillCodes(tenantId, billCodes);
        // A bill qualifies only with an image id above zero, an exception flag equal to the no
        // code, and an exception count of zero or null; its business log for the move to locked is
        // sent here, before any status update.
        list.stream().filter(r->r.getImageId() > 0 && YesOrNoEnum.NO.getCode().equals(r.getIsException())).forEach(dataEntity -> {
            if (Integer.valueOf(0).equals(dataEntity.getExceptionCount()) || null == dataEntity.getExceptionCount()) {
                updateIds.add(dataEntity.getId());
                businessLogMqUtils.addBillLog(tenantId, dataEntity.getId(), dataEntity.getBillCode(),
                        dataEntity.getBillDataStatus(), BillDataStatusEnum.BENN_LOCKED.getCode(), "提交", null);
            }
        });

        // 更新单据状态
        int count = 0;
        // One update object is shared by all qualifying ids: locked status, a single millisecond
        // timestamp, and the push and cover flags reset to the no code.
        JSONObject update = new JSONObject();
        long currentTime = System.currentTimeMillis();
        update.put("bill_data_status", BillDataStatusEnum.BENN_LOCKED.getCode());
        update.put("bill_data_time", currentTime);
        update.put("is_push_bill", YesOrNoEnum.NO.getCode());
        update.put("is_cover", YesOrNoEnum.NO.getCode());
        for (Long id : updateIds) {
            // The summed return values become the successful count, so it reflects what the
            // service reports as updated rather than how many bills qualified.
            count += baseBillService.updateByBillIdSelective(id, update);
        }
        // Recheck messages go to every qualifying bill, whatever its own update returned, and only
        // after all updates have run.
        list.stream().filter(r->updateIds.contains(r.getId())).forEach(baseBillEntity -> {
            // 发起复核
            Map<String, Object> pushMap = Maps.newHashMap();
            pushMap.put("source", "单据提交");
            pushMap.put("tenantId", tenantId);
            pushMap.put("billCode", baseBillEntity.getBillCode());
            pushMap.put("billTypeCode", baseBillEntity.getBillTypeCode());
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", tenantCode);
            rabbitmqUtils.sendByDirectExchange("reCheckBillTicket", pushMap, headers);
        });

        return count;
    }

}
