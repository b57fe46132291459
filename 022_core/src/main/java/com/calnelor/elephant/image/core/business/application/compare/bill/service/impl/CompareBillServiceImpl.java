/*
 * Implements compare-bill data access on top of the entity service wrappers, Redis, the ticket and
 * bill services, and the message queue. Count, status update and single-bill lookup all run
 * against the CompareBaseBill entity class, which is reloaded on each call. Page items are cached
 * in Redis. The two batch actions combine several services: one syncs tickets and then deletes
 * bill data, and the other resets audit fields, queues a re-sync message and writes an operation
 * log for each bill.
 */
package com.calnelor.elephant.image.core.business.application.compare.bill.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.application.compare.bill.service.CompareBillService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.consts.RedisKey;
import com.calnelor.elephant.image.core.domain.operationlog.OperationLogService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.util.EntityServiceExWrapper;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.AuditStatus;
import com.calnelor.imagesaas.dict.BackType;
import com.calnelor.imagesaas.dict.OperationEntity;
import com.calnelor.imagesaas.dict.OperationType;
import com.calnelor.imagesaas.dict.ReceiveStatus;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.CompareBaseBill;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class CompareBillServiceImpl implements CompareBillService {
    private final EntityServiceWrapper entityService;
    private final EntityServiceExWrapper entityServiceEx;
    private final RedisUtils redisUtils;
    private final BillService billService;
    private final TicketService ticketService;
    private final BillImageTicketService mainBillImageTicketService;
    private final MQUtils rabbitmqUtils;
    private final OperationLogService operationLogService;

    /**
     * This lookup is repeated on every call, including once per id in updateBillDataStatus.
     */
    private IEntityClass entityClass() {
        return entityService.loadByCode(EntityMeta.CompareBaseBill.code()).get();
    }

    @Override
    public Integer countBillByParams(Long tenantId, Long userId, String entityCode, String billDataStatus) {
        // Tenant id and data status are always filtered on, while user id and entity code are
        // added only when present. For example, a null userId with entityCode "X" gives three
        // conditions.
        RequestBuilder requestBuilder = new RequestBuilder().field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId);
        if (null != userId) {
            requestBuilder.field(EntityMeta.BaseBill.CREATE_USER_ID.code(), ConditionOp.eq, userId);
        }
        if (ValidatorUtil.isNotEmpty(entityCode)) {
            requestBuilder.field(EntityMeta.BaseBill.BILL_TYPE_CODE.code(), ConditionOp.eq, entityCode);
        }

        requestBuilder.field(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), ConditionOp.eq, billDataStatus);

        ConditionQueryRequest queryRequest = requestBuilder.build();
        return entityService.count(entityClass(), queryRequest);
    }

    @Override
    public List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode) {
        // A blank pageCode falls back to the SCAN page code, and the cache key is built from the
        // tenant id, tenant code and that resolved code.
        final String tempCode = !StringHelp.safeIsEmpty(pageCode) ? pageCode : PageCodeEnum.SCAN.getCode();
        String key = RedisKey.getUltPageKey(tenantId, tenantCode, tempCode);
        // On a cache hit, the stored JSON array is parsed back into page items and returned
        // without calling the entity service.
        if (redisUtils.hasKey(key)) {
            return JSONArray.parseArray(redisUtils.get(key).toString(), UltPageBoItem.class);
        }
        List<UltPageBoItem> ultPageBoItems = entityServiceEx.findPageBos(tempCode, tenantCode);

        // An empty result is not cached, so the next call queries the entity service again.
        if (CollectionUtils.isEmpty(ultPageBoItems)) {
            return Collections.emptyList();
        }
        // 5 * 60l evaluates to 300, which is the cache lifetime handed to the Redis helper.
        redisUtils.set(key, JSONObject.toJSONString(ultPageBoItems), 5 * 60l);

        return ultPageBoItems;
    }

    @Override
    public Integer updateBillDataStatus(List<Long> billDataIds, Integer billDataStatus, String backFlag) {
        // An empty id list returns 0 without performing any write.
        if(ValidatorUtil.isEmpty(billDataIds)){
            return 0;
        }
        // A one-element array serves as a mutable counter, because the lambda below cannot
        // reassign a local variable.
        Integer[] updateCount = {0};
        // The same update object is applied to every id. It sets the status, the current time in
        // milliseconds and ReceiveStatus._4.
        JSONObject update = new JSONObject();
        update.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), billDataStatus);
        update.put(EntityMeta.BaseBill.BILL_DATA_TIME.code(), System.currentTimeMillis());
        update.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), ReceiveStatus._4.getCode());

        // A blank backFlag is left out of the update, so the stored back flag stays unchanged.
        if(StringUtils.isNotBlank(backFlag)){
            update.put(EntityMeta.BaseBill.BACK_FLAG.code(), backFlag);
        }

        billDataIds.stream().forEach(id->{
            Either<String, Integer> either = entityService.updateById(entityClass(), id, update);
            // A failed update (Left) is skipped without error, and only successful counts are
            // summed. For example, three ids where one fails and two return 1 give 2.
            if (either.isLeft()){
                return;
            }
            updateCount[0] = updateCount[0] + either.get();
        });

        return updateCount[0];
    }

    @Override
    public CompareBaseBill selectBaseBillByCode(Long tenantId, String billCode){
        // With a page size of 1, only the first matching row is requested.
        ConditionQueryRequest request = new RequestBuilder().
                field(EntityMeta.CompareBaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId).
                field(EntityMeta.CompareBaseBill.BILL_CODE.code(), ConditionOp.eq, billCode).
                pageSize(1).
                build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), request);
        // Both a query failure and an empty result return null, so callers must check for null.
        if(tuple2Either.isLeft()){
            return null;
        }
        List<Map<String, Object>> rows = tuple2Either.get()._2;
        if(CollectionUtils.isEmpty(rows)){
            return null;
        }
        return CompareBaseBill.fromOQSMap(rows.get(0));
    }

    @Override
    public boolean deleteMainBillAndPushCompareTicket(Long tenantId, List<String> billCodes){
        // Tickets are looked up under the CompareTicket entity. Bill data is deleted afterwards
        // even when no tickets are found, and the result of that deletion is what this method
        // returns.
        List<Ticket> billTickets = ticketService.selectTicketByBillCodes(tenantId, billCodes, EntityMeta.CompareTicket.code());
        if(CollectionUtils.isNotEmpty(billTickets)){
            List<Long> billImageIds = billTickets.stream().map(Ticket::getImageId).collect(Collectors.toList());
            mainBillImageTicketService.syncTicket(tenantId, billImageIds, true, map->{
                // The callback edits the payload only when it has an "invoiceMain" entry. That
                // entry is cast to JSONObject, so it must hold a JSONObject or be absent.
                JSONObject invoiceMain = (JSONObject) MapUtils.getObject(map, "invoiceMain");
                if(invoiceMain != null){
                    // Keys here are the field codes with the first letter lowercased, unlike the
                    // raw codes used in the other update maps, and the ticket status is written as
                    // a string.
                    invoiceMain.put(NameUtils.firstLowerName(EntityMeta.Ticket.BACK_TYPE.code()), BackType._1.getCode());
                    invoiceMain.put(NameUtils.firstLowerName(EntityMeta.Ticket.TICKET_STATUS.code()), String.valueOf(ExtStatusEnum.DELETE_SUCCESS.getCode()));
                }
            });
        }
        return mainBillImageTicketService.deleteBillData(tenantId, billCodes, false);
    }

    @Override
    public boolean resetAuditAndPushMainBill(Long tenantId, String tenantCode, List<String> billCodes, Long userId, String userName){
        // For each bill, three steps run in order: its audit fields are reset, a re-sync message
        // is queued, and an operation log is written.
        List<BaseBill> bills = billService.selectBillDataByBillCodes(tenantId, billCodes, EntityMeta.BaseBill.code());
        bills.forEach(bill->{
            JSONObject jsonObject = new JSONObject();
            // Text and time fields are cleared with EmptyValue, while the audit user id is set to
            // 0 and the name to an empty string.
            jsonObject.put(EntityMeta.BaseBill.COMPARE_STATUS.code(), EmptyValue.emptyValue);
            jsonObject.put(EntityMeta.BaseBill.AUDIT_STATUS.code(), AuditStatus._0.getCode());
            jsonObject.put(EntityMeta.BaseBill.AUDIT_REMARK.code(), EmptyValue.emptyValue);
            jsonObject.put(EntityMeta.BaseBill.AUDIT_TIME.code(), EmptyValue.emptyValue);
            jsonObject.put(EntityMeta.BaseBill.AUDIT_USER_ID.code(), 0);
            jsonObject.put(EntityMeta.BaseBill.AUDIT_USER_NAME.code(), "");
            billService.updateBillByParam(bill.getId(), jsonObject, EntityMeta.BaseBill.code());
            //重新机器补充
            Map<String, Object> pushMap = Maps.newHashMap();
            // The message goes to "syncBillTicket" over the direct exchange, with the tenant code
            // carried in a header and not in the body.
            pushMap.put("source", "单据提交");
            pushMap.put("tenantId", tenantId);
            pushMap.put("billCode", bill.getBillCode());
            pushMap.put("billTypeCode", bill.getBillTypeCode());
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", tenantCode);
            rabbitmqUtils.sendByDirectExchange("syncBillTicket", pushMap, headers);

            // The bill object was loaded before the reset, so the log keeps the previous audit
            // status, remark and time next to the acting user.
            JSONObject remarkJsonObject = new JSONObject();
            remarkJsonObject.put("audit_status", bill.getAuditStatus());
            remarkJsonObject.put("audit_remark", bill.getAuditRemark());
            remarkJsonObject.put(EntityMeta.BaseBill.AUDIT_TIME.code(), bill.getAuditTime());
            remarkJsonObject.put(EntityMeta.BaseBill.AUDIT_USER_ID.code(), userId);
            remarkJsonObject.put(EntityMeta.BaseBill.AUDIT_USER_NAME.code(), userName);
            operationLogService.insertOperationLog(OperationEntity.BILL.getCode(), bill.getBillCode(), OperationType.PUSH_BILL.getCode(), userName, remarkJsonObject.toJSONString());

        });
        // The method returns true whenever it completes, and failures show up only as exceptions
        // from the calls above.
        return true;
    }
}
