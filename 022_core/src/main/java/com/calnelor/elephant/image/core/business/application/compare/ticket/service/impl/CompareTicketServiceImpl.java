/*
 * Reads and writes compare-ticket records through an entity service wrapper that returns Either
 * results, where a Left becomes an empty map, empty list or zero instead of an exception. Lookups
 * by check task or bill code query the CompareTicket entity class, while single-record reads,
 * inserts and updates load the entity class named by a ticket code, so the concrete ticket type
 * decides where a row lives. Verification results are written together with a merged JSON copy of
 * the ticket's initial value. The hooked-ticket query turns per-tenant auto-submit settings from
 * the dictionary service into a tenant filter.
 */
package com.calnelor.elephant.image.core.business.application.compare.ticket.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketVerifyInfo;
import com.calnelor.elephant.image.core.business.application.compare.ticket.service.CompareTicketService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillSubmitCompareConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceExWrapper;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("newCompareTicketService")
public class CompareTicketServiceImpl implements CompareTicketService {

    private static final Logger log = LoggerFactory.getLogger(CompareTicketServiceImpl.class);

    private final EntityServiceWrapper entityService;

    private final EntityServiceExWrapper entityServiceEx;

    private final DictionaryService dictionaryService;


    /**
     * Entity class for the shared compare-ticket index; get() unwraps the loader's result with no
     * fallback.
     */
    private IEntityClass entityClass() {
        return entityService.loadByCode(EntityMeta.CompareTicket.code()).get();
    }

    /**
     * Entity class chosen by a ticket's own type code, used wherever the concrete ticket record is
     * read or written.
     */
    private IEntityClass entityClass(String code) {
        return entityService.loadByCode(code).get();
    }


    @Override
    public Map<String, Object> selectTicketByCheckTaskId(String checkTaskId) {
        // Only the first matching row is used, so one row per page is enough.
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.CompareTicket.CHECK_TASK_ID.code(), ConditionOp.eq, checkTaskId)
                .pageSize(1)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new HashMap<>(0);
        }

        if (ValidatorUtil.isEmpty(either.get()._2)) {
            return new HashMap<>(0);
        }

        // The compare-ticket row serves as an index: its ticket code picks the concrete entity
        // class and its id is read again from that class to return the full typed record; a
        // missing ticket code or id throws a NullPointerException at toString().
        Map<String, Object> entityMap = either.get()._2.get(0);
        Either<String, Map<String, Object>> mapEither = entityService.findOne(entityClass(entityMap.get(EntityMeta.CompareTicket.TICKET_CODE.code()).toString()),
                Long.valueOf(entityMap.get(EntityMeta.CompareTicket.ID.code()).toString()));
        if (mapEither.isLeft()) {
            return new HashMap<>(0);
        }
        return mapEither.get();
    }

    @Override
    public Integer updateVerifyResult(TicketVerifyInfo ticketVerifyInfo) {
        // The response time is stamped on every call, even when no verification data is present.
        Map<String, Object> param = Maps.newHashMap();
        param.put(EntityMeta.CompareTicket.CHECK_RESPONSE_TIME.code(), System.currentTimeMillis());
        param.put(EntityMeta.CompareTicket.CHECK_STATUS.code(), ticketVerifyInfo.getCheckStatus());
        param.put(EntityMeta.CompareTicket.CHECK_REMARK.code(), ticketVerifyInfo.getCheckRemark());

        //如果验真成功，更新对应的发票对象实体.
        if (ValidatorUtil.isNotEmpty(ticketVerifyInfo.getData())) {
            //不为空，按照key-value值放到参数map中.
            ticketVerifyInfo.getData().entrySet().stream()
                    .filter(r -> ValidatorUtil.isNotEmpty(r.getValue()))
                    .forEach(r -> param.put(r.getKey(), r.getValue()));
            // Unlike the filtered copy above, the remark is put even when it is empty or absent.
            param.put(EntityMeta.CompareTicket.REMARK.code(), ticketVerifyInfo.getData().get("remark"));
            // Must run after all other fields are in param, because the merge copies every
            // remaining entry into the JSON and removes the initial-value key from param itself.
            param.put(EntityMeta.CompareTicket.TICKET_INITIAL_VALUE.code(), mergeRecognAndVerifyResultField(param));
        }
        // The update result is unwrapped with get(), so a failed update is not mapped to a default
        // here as the reads are.
        return entityService.updateById(entityClass(ticketVerifyInfo.getTicketCode()),
                ticketVerifyInfo.getTicketId(), param).get();
    }

    /**
     * Overlays param onto the stored initial-value JSON, for example {"a":1,"b":2} merged with
     * {b:3, c:null} gives {"a":1,"b":3,"c":null}, since WriteMapNullValue keeps null entries; a
     * blank initial value is returned as it is and nothing is merged.
     */
    public String mergeRecognAndVerifyResultField(Map<String, Object> param) {
        String ticketInitValue = StringHelp.safeToString(param.get(EntityMeta.CompareTicket.TICKET_INITIAL_VALUE.code()));
        // Removed before the loop so the merged JSON does not contain a copy of itself.
        param.remove(EntityMeta.CompareTicket.TICKET_INITIAL_VALUE.code());
        if (StringUtils.isBlank(ticketInitValue)) {
            return ticketInitValue;
        }
        JSONObject jsonObject = JSONObject.parseObject(ticketInitValue);
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }
        return JSONObject.toJSONString(jsonObject, SerializerFeature.WriteMapNullValue);
    }

    @Override
    public List<Map<String, Object>> getBaseTicketListByBillCode(Long tenantId, String billCode) {
        if (ValidatorUtil.isEmpty(billCode)) {
            return Collections.emptyList();
        }
        // Both bill code and tenant must match; the newest scan comes first.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.CompareTicket.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.CompareTicket.TENANT_ID.code(),  ConditionOp.eq, tenantId)
                .sort(EntityMeta.CompareTicket.SCAN_TIME.code(), "desc")
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(), queryRequest);

        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2();
    }

    @Override
    public Long insertTicket(String ticketCode, Map<String, Object> entityMap) {
        // Callers must treat 0 as "not inserted", whether the map was empty or the create failed.
        if (ValidatorUtil.isEmpty(entityMap)) {
            return (long)0;
        }
        Either<String, Long> longEither = entityService.create(entityClass(ticketCode), entityMap);
        if (longEither.isLeft()) {
            return (long)0;
        }
        return longEither.get();
    }


    @Override
    public List<TicketEntity> selectHookedTicket() {
        // 是否全租户自提
        Map<Long, BillSubmitCompareConfig> tenantBSCCMap = dictionaryService.getAllTenantConfigMap(DictEnum.BILL_SUBMIT_COMPARE_CONFIG.getCode(),
                BillSubmitCompareConfig.class);

        // Without any configuration no ticket is auto-submitted.
        if (MapUtils.isEmpty(tenantBSCCMap)) {
            log.info("未找到稽核单据自动提交配置信息");
            return new ArrayList<>();
        }

        // 租户 0 表示全部租户的配置
        boolean isAllEnable = YesOrNoEnum.YES.getCode().equals(tenantBSCCMap.getOrDefault(0L, new BillSubmitCompareConfig())
                .getAutoSubmitEnble());

        // Tenants with an explicit setting are split by their auto-submit flag; tenants absent
        // from the map fall only under the global switch.
        List<Long> includes = new ArrayList<>();
        List<Long> excludes = new ArrayList<>();

        // Tenant 0 holds the global setting, so it is dropped before the split; this mutates the
        // map the dictionary service returned.
        tenantBSCCMap.remove(0L);
        tenantBSCCMap.forEach((tenantId, config) -> {
            if (YesOrNoEnum.YES.getCode().equals(config.getAutoSubmitEnble())) {
                includes.add(tenantId);
            } else {
                excludes.add(tenantId);
            }
        });

        // Candidate tickets: any ticket code except the virtual one, IS_PUBLIC not _3, compare
        // status _0, hooked _1 and exception status _0, newest id first and at most 200 per call.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.CompareTicket.TICKET_CODE.code(), ConditionOp.ne, EntityMeta.CompareTicketVirtual.code())
                .field(EntityMeta.CompareTicket.IS_PUBLIC.code(), ConditionOp.ne, IsPublic._3.getCode())
                .field(EntityMeta.CompareTicket.COMPARE_STATUS.code(), ConditionOp.eq, YesNo._0.getCode())
                .field(EntityMeta.CompareTicket.IS_HOOKED.code(), ConditionOp.eq, YesNo._1.getCode())
                .field(EntityMeta.CompareTicket.EXCEPTION_STATUS.code(), ConditionOp.eq, YesNo._0.getCode())
                .sort(EntityMeta.CompareTicket.ID.code(), "desc")
                .pageSize(200);

        // With the global switch on, every tenant except explicit opt-outs is queried. Otherwise
        // only opted-in tenants are queried; if none opted in, no tickets are returned.
        if (isAllEnable) {
            // Example: tenant 5 set to yes and tenant 7 set to no give "tenant not in [7]" when
            // the global switch is on and "tenant in [5]" when it is off.
            if (CollectionUtils.isNotEmpty(excludes)) {
                requestBuilder.field(EntityMeta.CompareTicket.TENANT_ID.code(), ConditionOp.ni, excludes);
            }
        } else {
            if (CollectionUtils.isEmpty(includes)) {
                return new ArrayList<>();
            }
            requestBuilder.field(EntityMeta.CompareTicket.TENANT_ID.code(), ConditionOp.in, includes);
        }

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), requestBuilder.build());

        if (either.isLeft()) {
            return new ArrayList<>();
        }

        // Raw rows are converted to TicketEntity beans.
        return BeanUtils.convertObject(either.get()._2, TicketEntity.class);
    }

    /**
     * All three collaborators are supplied through constructor injection.
     */
    public CompareTicketServiceImpl(EntityServiceWrapper entityService, EntityServiceExWrapper entityServiceEx, DictionaryService dictionaryService) {
        this.entityService = entityService;
        this.entityServiceEx = entityServiceEx;
        this.dictionaryService = dictionaryService;
    }
}
