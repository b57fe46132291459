/*
 * Commits bills from the audit page in three stages. First, the request entities' codes are kept
 * only where BillImageTicketService.checkCommitStatus allows, and those bills are loaded for the
 * tenant. Second, entities with a serial number get a cover image saved. Third, each loaded bill
 * that passes the ticket and exception tests is locked and announced on syncImageUploadInfoQueue.
 * The returned counts are derived from the sizes of these lists and the update results.
 */
package com.calnelor.elephant.image.controller.checkbill.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageOperateTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.EntityObj;
import com.calnelor.elephant.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.image.controller.image.process.SaveImageOrCopyBase64Process;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 审核单据提交: the bills that may be committed get their cover (when a serial number is given),
 * and those with tickets (or of type otherBill) and no exception are locked and handed on to the
 * image upload sync. Answers how many were selected, locked, failed and not committable.
 */
@Service
public class CheckBillCommitProcess extends AbstractProcess<BaseBillCommitRequest, JSONObject> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private SaveImageOrCopyBase64Process saveImageOrCopyBase64Process;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Override
    protected void check(BaseBillCommitRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getEntities(), "entities不能为空");
    }

    @Override
    protected CommonResponse<JSONObject> process(BaseBillCommitRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        if (null == user) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        Long tenantId = user.getTenantId();
        // Duplicate codes in the request are kept, so each copy counts in selectedCount.
        List<String> billCodes = request.getEntities().stream().map(EntityObj::getBillCode).collect(Collectors.toList());
        List<String> commitBillCodes = billCodes.stream()
                .filter(billCode -> billImageTicketService.checkCommitStatus(tenantId, billCode)).collect(Collectors.toList());
        List<BaseBillEntity> bills = baseBillService.selectBillDataByBillCodes(tenantId, commitBillCodes);
        // When no committable bill is found, no cover is made and nothing is locked.
        if (CollectionUtils.isEmpty(bills)) {
            return CommonResponse.failed("没有找到业务单数据");
        }
        // Covers are made before any locking, for every committable entity with a serial number.
        // This includes entities whose bill is later skipped by the ticket or exception test.
        request.getEntities().stream()
                .filter(entity -> commitBillCodes.contains(entity.getBillCode()) && ValidatorUtil.isNotEmpty(entity.getSerialNumber()))
                .forEach(entity -> {
                    SaveImageOrCopyRequest cover = new SaveImageOrCopyRequest();
                    cover.setBillCode(entity.getBillCode());
                    cover.setImageContent(entity.getUrl());
                    cover.setType(ImageOperateTypeEnum.MAKE_COVER.getCode());
                    cover.setRid(entity.getBillCode());
                    // The entity's url is passed as the image content, and the bill code serves as
                    // both the bill code and the rid.
                    saveImageOrCopyBase64Process.execute(0L, cover);
                });
        int count = 0;
        for (BaseBillEntity bill : bills) {
            // && binds tighter than ||, so this reads as (ticketCount set and above 0) or type
            // otherBill. An otherBill bill therefore passes even with a null or zero ticket count.
            boolean hasTickets = null != bill.getTicketCount() && bill.getTicketCount() > 0 || "otherBill".equals(bill.getBillTypeCode());
            // A bill is skipped when it has no tickets, when isException is anything but the NO
            // code (null included), or when exceptionCount is set and not 0.
            if (!hasTickets || !YesOrNoEnum.NO.getCode().equals(bill.getIsException())
                    || (null != bill.getExceptionCount() && bill.getExceptionCount() != 0)) {
                continue;
            }
            // One timestamp is shared, so a bill's data time and check time are equal.
            long now = System.currentTimeMillis();
            JSONObject update = new JSONObject();
            update.put("bill_data_status", BillCheckStatusEnum.BENN_LOCKED.getCode());
            update.put("bill_data_time", now);
            update.put("bill_check_status", BillCheckStatusEnum.BENN_LOCKED.getCode());
            update.put("bill_check_time", now);
            // count adds whatever the update returns, and the queue message is sent after the
            // update regardless of that value.
            count += baseBillService.updateByBillIdSelective(bill.getId(), update);
            Map<String, Object> sendMq = new HashMap<>();
            sendMq.put("tenantId", bill.getTenantId());
            sendMq.put("billCode", bill.getBillCode());
            sendMq.put("pageCode", PageCodeEnum.SCAN_MANAGE.getCode());
            rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", sendMq);
        }
        // Example: 5 entities, 3 of which pass checkCommitStatus, and 2 of those locked with an
        // update result of 1 each. That gives selectedCount 5, successfulCount 2, failedCount 3 -
        // 2 = 1 and calculateCount 5 - 3 = 2. failedCount therefore also covers committable codes
        // with no bill row and bills skipped by the tests.
        JSONObject result = new JSONObject();
        result.put("selectedCount", billCodes.size());
        result.put("successfulCount", count);
        result.put("failedCount", commitBillCodes.size() - count);
        result.put("calculateCount", billCodes.size() - commitBillCodes.size());
        return CommonResponse.ok("成功", result);
    }
}
