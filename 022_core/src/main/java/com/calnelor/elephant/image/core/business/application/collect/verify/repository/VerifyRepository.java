/*
 * Reads and updates ticket records through the plain entity service wrapper, addressed by entity
 * code and id. updateVerifyResult builds one field map from a verification result: response time,
 * status, remark, solution and any returned data fields. When data is present, it also merges
 * those fields into the initial-value JSON carried in that data, then makes a single updateById
 * call. selectTicketByCheckTaskId returns at most one row matched on a check task id.
 */
package com.calnelor.elephant.image.core.business.application.collect.verify.repository;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketVerifyInfo;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class VerifyRepository {
    private static final Logger log = LoggerFactory.getLogger(VerifyRepository.class);

    private final PlainEntityServiceWrapper plainEntityServiceWrapper;
    private final ContextService contextService;

    public Integer updateTicketByParam(Long ticketId, String ticketCode, Map<String, Object> entityMap){
        return plainEntityServiceWrapper.updateById(ticketCode, ticketId, entityMap);
    }

    /**
     * The ticket whose verification task is checkTaskId, or an empty map when there is none.
     */
    public Map<String, Object> selectTicketByCheckTaskId(String checkTaskId, String entityCode) {
        // A page size of one means only the first matching row, if any, comes back.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.Ticket.CHECK_TASK_ID.code(), ConditionOp.eq, checkTaskId)
                .pageSize(1)
                .build();
        List<Map<String, Object>> rows = plainEntityServiceWrapper.findByCondition(entityCode, request).getRows();
        // No match yields a new empty map rather than null.
        return ValidatorUtil.isEmpty(rows) ? new HashMap<>(0) : rows.get(0);
    }

    /**
     * 更新发票核验结果
     */
    public Integer updateVerifyResult(TicketVerifyInfo ticketVerifyInfo){
        Map<String,Object> param = Maps.newHashMap();
        // Response time is the local clock in epoch milliseconds at the moment this update is
        // built.
        param.put(EntityMeta.Ticket.CHECK_RESPONSE_TIME.code(),System.currentTimeMillis());
        param.put(EntityMeta.Ticket.CHECK_STATUS.code(),ticketVerifyInfo.getCheckStatus());
        param.put(EntityMeta.Ticket.CHECK_REMARK.code(),ticketVerifyInfo.getCheckRemark());
        param.put(EntityMeta.Ticket.CHECK_SOLUTION.code(),ticketVerifyInfo.getCheckSolution());

        // 核验返回的字段写入发票，并同步到初始识别结果
        if(ValidatorUtil.isNotEmpty(ticketVerifyInfo.getData())){
            // Data entries are copied after the check fields, so a data key equal to a check field
            // code replaces the value set above.
            ticketVerifyInfo.getData().entrySet().stream().forEach(r -> param.put(r.getKey(), r.getValue()));
            // If data has no remark entry, this adds the remark key with a null value.
            param.put(EntityMeta.Ticket.REMARK.code(), ticketVerifyInfo.getData().get(EntityMeta.Ticket.REMARK.code()));

            // 识别结果和初始结果合并
            param.put(EntityMeta.Ticket.TICKET_INITIAL_VALUE.code(),mergeRecognAndVerifyResultField(param));
        }

        return plainEntityServiceWrapper.updateById(ticketVerifyInfo.getTicketCode(), ticketVerifyInfo.getTicketId(),param);
    }

    /**
     * 合并识别初始值和核验结果字段
     */
    public String mergeRecognAndVerifyResultField(Map<String,Object> param){
        String ticketInitValue = StringHelp.safeToString(param.get(EntityMeta.Ticket.TICKET_INITIAL_VALUE.code()));
        // The key is removed first so the initial value is not merged into itself, and param no
        // longer holds it when this method returns.
        param.remove(EntityMeta.Ticket.TICKET_INITIAL_VALUE.code());
        if(ValidatorUtil.isEmpty(ticketInitValue)){
            return ticketInitValue;
        }
        JSONObject jsonObject = JSONObject.parseObject(ticketInitValue);
        // Every other non-null, non-blank entry of param, check fields included, overwrites or
        // adds a JSON key. For example, initial {"a":"1","b":null} with a="2" and c="" gives a as
        // "2", skips c, and keeps b as null because WriteMapNullValue writes null members.
        param.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .filter(entry -> StringUtils.isNotBlank(entry.getValue().toString()))
                .forEach(entry -> jsonObject.put(entry.getKey(), entry.getValue()));
        return JSONObject.toJSONString(jsonObject, SerializerFeature.WriteMapNullValue);
    }

    public VerifyRepository(PlainEntityServiceWrapper plainEntityServiceWrapper, ContextService contextService) {
        this.plainEntityServiceWrapper = plainEntityServiceWrapper;
        this.contextService = contextService;
    }
}
