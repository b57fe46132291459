/*
 * Implements bill storage and lookup on top of several entity-store wrappers, picking the wrapper
 * per method. Most reads build a condition with RequestBuilder, add a tenant filter, run it
 * against the given entity code and turn the returned rows into BaseBill objects or hand them back
 * as maps. Page business-object lists are cached in Redis as JSON per tenant and page.
 * Matched-bill lookup reads a tenant dictionary of match fields and tries each field in turn until
 * one returns a row.
 */
package com.calnelor.elephant.image.core.business.application.collect.bill.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.consts.RedisKey;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.util.EntityServiceExWrapper;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.general.ultraman.store.UltramanDataStoreFacadeWrapper;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Lombok generates one constructor taking all six final fields, so Spring injects every dependency
 * through it.
 */
@Repository
@AllArgsConstructor
public class BillServiceImpl implements BillService {

    /**
     * Used only to count bills against the BaseBill entity class resolved by entityClass().
     */
    private final EntityServiceWrapper entityService;
    private final EntityServiceExWrapper entityServiceEx;
    private final RedisUtils redisUtils;
    /**
     * Takes an entity code string per call, so the same methods serve whichever bill entity the
     * caller names.
     */
    private final PlainEntityServiceWrapper plainEntityServiceWrapper;
    private final ConfigService configService;
    /**
     * Serves the typed list query and the batch writes, each of which first loads the entity class
     * by code.
     */
    private final UltramanDataStoreFacadeWrapper ultramanDataStoreFacade;


    /**
     * Looks up the BaseBill entity class on every call with no caching, and unwraps the lookup
     * with get().
     */
    private IEntityClass entityClass() {
        return entityService.loadByCode(EntityMeta.BaseBill.code()).get();
    }

    @Override
    public Integer countBillByParams(Long tenantId, Long userId, String entityCode, String billDataStatus) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId);
        // The user filter is added only for a non-null userId, and the bill-type filter only for a
        // non-empty entityCode.
        if (null != userId) {
            requestBuilder.field(EntityMeta.BaseBill.CREATE_USER_ID.code(), ConditionOp.eq, userId);
        }
        if (ValidatorUtil.isNotEmpty(entityCode)) {
            requestBuilder.field(EntityMeta.BaseBill.BILL_TYPE_CODE.code(), ConditionOp.eq, entityCode);
        }
        // Unlike the filters above, the data-status condition is always added, including when
        // billDataStatus is null.
        requestBuilder.field(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), ConditionOp.eq, billDataStatus);
        ConditionQueryRequest queryRequest = requestBuilder.build();
        return entityService.count(entityClass(), queryRequest);
    }

    @Override
    public Integer countBillByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode) {
        if (null == requestBuilder) {
            return 0;
        }
        requestBuilder.field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId);
        ConditionQueryRequest queryRequest = requestBuilder.build();
        return plainEntityServiceWrapper.count(entityCode, queryRequest);
    }

    @Override
    public List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode) {
        // A blank or null pageCode falls back to the SCAN page code, and the cache key uses that
        // resolved code.
        String tempCode = !StringHelp.safeIsEmpty(pageCode) ? pageCode : PageCodeEnum.SCAN.getCode();
        String key = RedisKey.getUltPageKey(tenantId, tenantCode, tempCode);

        // A cache hit is returned straight from the stored JSON text, parsed back into
        // UltPageBoItem objects.
        if (redisUtils.hasKey(key)) {
            return JSONArray.parseArray(redisUtils.get(key).toString(), UltPageBoItem.class);
        }
        List<UltPageBoItem> ultPageBoItems = entityServiceEx.findPageBos(tempCode, tenantCode);
        // An empty result is not cached, so every later call for that key queries the store again.
        if (CollectionUtils.isEmpty(ultPageBoItems)) {
            return Collections.emptyList();
        }
        // Stores the list as JSON with an expiry of 300 handed to RedisUtils, after which the next
        // call reloads it.
        redisUtils.set(key, JSONObject.toJSONString(ultPageBoItems), 300L);
        return ultPageBoItems;
    }

    @Override
    public BaseBill selectBaseBillByCode(Long tenantId, String billCode, String entityCode) {
        // Page size 1 means at most one row comes back; if several bills share a code, the store's
        // order decides which is returned.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.BaseBill.BILL_CODE.code(), ConditionOp.eq, billCode)
                .pageSize(1)
                .build();
        DataCollection<Map<String, Object>> dataCollection = plainEntityServiceWrapper.findByCondition(entityCode, queryRequest);
        if (dataCollection.getRowNum() > 0) {
            return BaseBill.fromOQSMap(dataCollection.getRows().get(0));
        }
        return null;
    }

    @Override
    public List<BaseBill> selectBillDataByBillCodes(Long tenantId, List<String> billCodes, String entityCode) {
        // Returns early on a null or empty code list, so no IN condition with nothing in it is
        // sent.
        if (ValidatorUtil.isEmpty(billCodes)) {
            return new ArrayList<>();
        }
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.BaseBill.BILL_CODE.code(), ConditionOp.in, billCodes);
        // Here the tenant filter is optional: a null tenantId searches the codes across all
        // tenants.
        if (null != tenantId) {
            builder.field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId);
        }
        // The facade maps rows directly to BaseBill and returns every match, with no paging or
        // sorting.
        return ultramanDataStoreFacade.findAllWithoutPageAndSort(ultramanDataStoreFacade.load(entityCode), BaseBill.class, builder.build());
    }

    @Override
    public Integer updateBillByParam(Long id, Map<String, Object> billMap, String entityCode) {
        return plainEntityServiceWrapper.updateById(entityCode, id, billMap);
    }

    @Override
    public Integer deleteBaseBillById(Long id, String entityCode) {
        return plainEntityServiceWrapper.deleteOne(entityCode, id);
    }


    @Override
    public BaseBill selectMatchBillByCode(Long tenantId, String billCode) {
        BaseBill billEntity = null;
        List<String> matchFields = configService.selectDict(tenantId, DictEnum.COMPARE_SCAN_MATCH_FIELDS.getCode(), String.class);
        // With no match fields configured, only the bill-code field is tried.
        if (ValidatorUtil.isEmpty(matchFields)) {
            // fall back to matching by bill code when no match fields are configured
            matchFields = new ArrayList<>();
            matchFields.add(EntityMeta.BaseBill.BILL_CODE.code());
        }

        for (String field : matchFields) {
            RequestBuilder builder = new RequestBuilder()
                    .field("tenant_id", ConditionOp.eq, tenantId)
                    .field(field, ConditionOp.eq, billCode)
                    .pageSize(1);
            ConditionQueryRequest queryRequest = builder.build();
            DataCollection<Map<String, Object>> dataCollection = plainEntityServiceWrapper.findByCondition(EntityMeta.BaseBill.code(), queryRequest);

            if (dataCollection.getRowNum() > 0) {
                billEntity = BaseBill.fromOQSMap(dataCollection.getRows().get(0));
            }
            if (null != billEntity) {
                break;
            }

        }
        return billEntity;
    }

    @Override
    public List<Map<String, Object>> selectBillByBillCodes(Long tenantId, List<String> billCodes, String entityCode) {
        // Returns at most the 10000 rows of a single page; further matches are not fetched.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.BaseBill.BILL_CODE.code(), ConditionOp.in, billCodes)
                .pageSize(10000).build();
        DataCollection<Map<String, Object>> dataCollection = plainEntityServiceWrapper.findByCondition(entityCode, queryRequest);
        return dataCollection.getRows();
    }


    @Override
    public Long insert(String entityCode, Map<String, Object> billMap) {
        // A null map gives 0 without calling the store, so a 0 result means nothing was created.
        if (billMap == null) {
            return 0L;
        }
        return plainEntityServiceWrapper.create(entityCode, billMap);
    }

    @Override
    public Map<String, Object> selectBillMapByCode(Long tenantId, String billCode, String entityCode) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.BaseBill.BILL_CODE.code(), ConditionOp.eq, billCode)
                .pageSize(1)
                .build();
        // Returns the raw row map, or null when no bill matches the tenant and code.
        DataCollection<Map<String, Object>> dataCollection = plainEntityServiceWrapper.findByCondition(entityCode, queryRequest);
        if (dataCollection.getRowNum() > 0) {
            return dataCollection.getRows().get(0);
        }
        return null;
    }

    @Override
    public List<BaseBill> selectBillByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode) {
        if (null == requestBuilder) {
            return new ArrayList<>();
        }

        // Appends the tenant condition to the caller's builder; passing the same builder again
        // adds the condition a second time.
        requestBuilder.field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId);

        ConditionQueryRequest queryRequest = requestBuilder.build();

        DataCollection<Map<String, Object>> dataCollection = plainEntityServiceWrapper.findByCondition(entityCode, queryRequest);

        if (dataCollection.getRowNum() > 0) {
            // Each row is converted with fromOQSMap; no rows gives a new empty list, never null.
            return dataCollection.getRows().stream().map(BaseBill::fromOQSMap).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    @Override
    public List<Map<String, Object>> selectBillMapByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode) {
        if (Objects.isNull(requestBuilder)) {
            return new ArrayList<>();
        }
        // Same tenant-condition side effect on the caller's builder as in selectBillByParams, but
        // rows come back as maps.
        requestBuilder.field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId);
        ConditionQueryRequest queryRequest = requestBuilder.build();
        DataCollection<Map<String, Object>> dataCollection = plainEntityServiceWrapper.findByCondition(entityCode, queryRequest);
        if (dataCollection.getRowNum() > 0) {
            return dataCollection.getRows();
        }
        return new ArrayList<>();
    }

    @Override
    public Integer createMulti(List<Map<String, Object>> entities, String entityCode) {
        // Loads the entity class for the code, then inserts all maps in one batch call and returns
        // the count the facade reports.
        return ultramanDataStoreFacade.insertBatchMap(ultramanDataStoreFacade.load(entityCode), entities);
    }

    @Override
    public Integer updateMulti(List<Map<String, Object>> entities, String entityCode) {
        // Mirrors createMulti for updates, passing the maps to one batch update call.
        return ultramanDataStoreFacade.updateBatchMap(ultramanDataStoreFacade.load(entityCode), entities);
    }
}
