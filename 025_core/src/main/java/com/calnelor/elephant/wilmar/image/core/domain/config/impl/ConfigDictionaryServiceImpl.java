/*
 * Reads tenant dictionaries whose dictValue is either a plain string or a JSON array of
 * ConfigDictionaryItem. selectOne resolves a row by trying the tenant's enabled row first and then
 * the enabled default row. select returns the raw value, selectItems parses it into items,
 * selectItem picks one by code, and the typed overload converts it with fastjson.
 * getDictionaryJson turns a JSON array of field mappings and a ticket map into an output object,
 * optionally passing each value through a SpEL expression.
 */
package com.calnelor.elephant.wilmar.image.core.domain.config.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.repository.model.ConfigDictionaryEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Service;

@Service
public class ConfigDictionaryServiceImpl implements ConfigDictionaryService {

    @Autowired
    private EntityServiceWrapper entityService;

    private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Optional.get throws NoSuchElementException if no entity class "configDictionary" is defined.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("configDictionary");
        return entityOpt.get();
    }

    @Override
    public boolean canSave(ConfigDictionaryEntity entity) {
        // Same scope rule as the data mapping: defaults clash across tenants, tenant rows only
        // within their own tenant.
        RequestBuilder builder = new RequestBuilder().field("dict_code", ConditionOp.eq, entity.getDictCode());
        if (YesOrNoEnum.YES.getCode().equals(entity.getIsDefault())) {
            builder.field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode());
        } else {
            builder.field("tenant", ConditionOp.eq, entity.getTenant());
        }
        ConditionQueryRequest request = builder.build();
        int count = entityService.count(entityClass(), request);
        return count == 0;
    }

    /**
     * A null, zero or negative tenantId skips the tenant query. A failed or empty tenant result
     * falls through to the default query, and pageSize(1) keeps only the first row of each.
     */
    private ConfigDictionaryEntity selectOne(Long tenantId, String dictCode) {
        if (tenantId != null && tenantId > 0) {
            ConditionQueryRequest request = new RequestBuilder().field("tenant", ConditionOp.eq, tenantId)
                    .field("dict_code", ConditionOp.eq, dictCode).field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode()).pageSize(1).build();
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
            if (either.isRight() && ValidatorUtil.isNotEmpty(either.get()._2)) {
                return BeanUtils.convertObject(either.get()._2.get(0), ConfigDictionaryEntity.class);
            }
        }
        ConditionQueryRequest request = new RequestBuilder().field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .field("dict_code", ConditionOp.eq, dictCode).field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode()).pageSize(1).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isRight() && ValidatorUtil.isNotEmpty(either.get()._2)) {
            return BeanUtils.convertObject(either.get()._2.get(0), ConfigDictionaryEntity.class);
        }

        return null;
    }

    /**
     * Key example: tenant 12 and code TAX give "select:12:TAX"; null results are not cached.
     */
    @Override
    @Cacheable(cacheNames = "configDictionary:select", key = "'select:'+#root.args[0]+':'+#root.args[1]", unless = "#result == null")
    public String select(Long tenantId, String dictCode) {

        ConfigDictionaryEntity entity = selectOne(tenantId, dictCode);
        if (entity == null) {
            return null;
        }
        return entity.getDictValue();
    }

    @Override
    @Cacheable(cacheNames = "configDictionary:selectItems", key = "'selectItems:'+#root.args[0]+':'+#root.args[1]", unless = "#result == null || #result.size() == 0")
    public List<ConfigDictionaryItem> selectItems(Long tenantId, String dictCode) {
        // Every failure becomes an empty list: no row, a null or empty array, or a parse exception
        // such as a dictValue of plain text. The value is parsed twice: once to test for emptiness
        // and once to bind the items.
        ConfigDictionaryEntity entity = selectOne(tenantId, dictCode);
        if (entity == null) {
            return new ArrayList<>();
        }
        try {
            JSONArray array = JSON.parseArray(entity.getDictValue());
            if (array == null || array.isEmpty()) {
                return new ArrayList<>();
            } else {
                return JSON.parseArray(entity.getDictValue(), ConfigDictionaryItem.class);
            }
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @Override
    @Cacheable(cacheNames = "configDictionary:selectItem", key = "'selectItem:'+#root.args[0]+':'+#root.args[1]+':'+#root.args[2]", unless = "#result == null")
    public String selectItem(Long tenantId, String dictCode, String itemCode) {
        // Linear scan in which the first item with a matching code wins; returns null when there
        // is no match.
        List<ConfigDictionaryItem> items = selectItems(tenantId, dictCode);
        for (ConfigDictionaryItem item : items) {
            if (item.getItemCode().equals(itemCode)) {
                return item.getItemValue();
            }
        }
        return null;
    }

    @Override
    public <T> T selectItem(Long tenantId, String dictCode, String itemCode, Class<T> tClass) {
        String itemValue = selectItem(tenantId, dictCode, itemCode);
        if (itemValue == null) {
            return null;
        }
        try {
            return TypeUtils.cast(itemValue, tClass, ParserConfig.getGlobalInstance());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JSONObject getDictionaryJson(Map<String, ConfigDictionaryItem> dictionaryMap,
                                        String ticketCode, Map<String, Object> ticketMap) {
        // Returns an empty object when the map is null or has no entry for ticketCode.
        if (null == dictionaryMap || dictionaryMap.get(ticketCode) == null) {
            return new JSONObject();
        }

        return getDictionaryJson(dictionaryMap.get(ticketCode).getItemValue(), ticketMap);
    }

    @Override
    public JSONObject getDictionaryJson(String fieldList, Map<String, Object> ticketMap) {
        // Each mapping element has orgField, sourField and optional expression and defaultValue.
        // The value starts as the ticket field's text, or "" if that field is empty, then passes
        // through the expression and finally falls back to defaultValue if it is still empty.
        // Example: {"orgField":"amt","sourField":"amount","defaultValue":"0"} with no amt in the
        // ticket puts "amount":"0".
        JSONObject pushJson = new JSONObject();
        //处理映射配置
        JSONArray jsonArray = JSONArray.parseArray(fieldList);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            String orgField = object.getString("orgField");
            String sourField = object.getString("sourField");
            String value = "";
            if (ValidatorUtil.isNotEmpty(ticketMap.get(orgField))) {
                value = ticketMap.get(orgField).toString();
            }
            try {
                if (ValidatorUtil.isNotEmpty(object.getString("expression"))) {
                    // The expression sees #value (the current text) and #obj (the whole ticket as
                    // a JSONObject, indexable as #obj['amt']). The read-only
                    // SimpleEvaluationContext allows instance method calls such as #value.trim()
                    // but not type references or constructors.
                    JSONObject ticketJson = new JSONObject(ticketMap);
                    ExpressionParser parser = new SpelExpressionParser();
                    EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
                    context.setVariable("value", value);
                    context.setVariable("obj", ticketJson);
                    value = parser.parseExpression(object.getString("expression")).getValue(context, String.class);
                }
            } catch (Exception e) {
                // A parse or evaluation error is logged, and the value keeps what it held before
                // the expression.
                logger.error("转换表达式", e);
            }
            if (ValidatorUtil.isEmpty(value) && ValidatorUtil.isNotEmpty(object.getString("defaultValue"))) {
                value = object.getString("defaultValue");
            }
            // A later element with the same sourField overwrites an earlier one.
            pushJson.put(sourField, value);
        }

        return pushJson;
    }

    @Override
    public ConfigDictionaryEntity selectById(Long dictId) {
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), dictId);
        // A failed lookup gives null rather than an exception.
        if (either.isLeft()) {
            return null;
        }
        return BeanUtils.convertObject(either.get(), ConfigDictionaryEntity.class);
    }

    @Override
    public <T> List<T> selectDict(Long tenantId, String dictCode, Class<T> tClass) {
        // Parses the raw dictionary string from select as a JSON array of tClass.
        return JSONObject.parseArray(select(tenantId, dictCode), tClass);
    }

}
