/*
 * Reads configuration dictionaries stored as "configDictionary" entities through
 * EntityServiceWrapper, preferring a tenant's enabled record and falling back to the enabled
 * default record. A dictionary value is a JSON array of items; select, selectItems and selectItem
 * cache their results with Spring, keyed on their arguments, and skip caching null or empty
 * results. The getDictionaryJson overloads take one item's value as a list of field mappings and
 * build an output JSONObject from a source map. Each mapping copies a source field, optionally
 * rewrites it with a SpEL expression, applies a default, and stores it under a target name.
 */
package com.calnelor.elephant.image.core.domain.config.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.repository.model.ConfigDictionaryEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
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

    /**
     * Every query and count in this class goes through this wrapper, always against the entity
     * class returned by entityClass().
     */
    @Autowired
    private EntityServiceWrapper entityService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Looks the entity class up by code on each call; if the code is unknown, Optional.get throws
     * NoSuchElementException and the calling method fails.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("configDictionary");
        return entityOpt.get();
    }

    /**
     * A dictionary code may be saved only once per scope. A default entity is checked against all
     * default records, and any other entity against its own tenant. For example, a tenant entity
     * with dictCode X queries dict_code=X and tenant=its tenant, and returns true only when that
     * count is 0.
     */
    @Override
    public boolean canSave(ConfigDictionaryEntity entity) {
        RequestBuilder builder = new RequestBuilder().field("dict_code", ConditionOp.eq, entity.getDictCode());
        if (YesOrNoEnum.YES.getCode().equals(entity.getIsDefault())) {
            builder.field("is_default",ConditionOp.eq, YesOrNoEnum.YES.getCode());
        } else {
            builder.field("tenant",ConditionOp.eq, entity.getTenant());
        }
        ConditionQueryRequest conditionQueryRequest = builder.build();
        int count = entityService.count(entityClass(), conditionQueryRequest);
        return count == 0;
    }

    /**
     * Two-step lookup, both steps filtered on enable=YES and limited to one row. The tenant's own
     * record is tried first, but only when tenantId is positive; a null, zero or negative id goes
     * straight to the default record. Returns null when neither step finds a row.
     */
    private ConfigDictionaryEntity selectOne(Long tenantId, String dictCode) {
        if (tenantId != null && tenantId > 0) {
            ConditionQueryRequest request = new RequestBuilder()
                    .field("tenant",ConditionOp.eq, tenantId)
                    .field("dict_code",ConditionOp.eq, dictCode)
                    .field("enable",ConditionOp.eq, YesOrNoEnum.YES.getCode())
                    .pageSize(1).build();
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
            // A Left result is treated the same as an empty page, so the lookup falls through to
            // the default record.
            if (either.isRight() && ValidatorUtil.isNotEmpty(either.get()._2)) {
                return BeanUtils.convertObject(either.get()._2.get(0), ConfigDictionaryEntity.class);
            }
        }
        ConditionQueryRequest request = new RequestBuilder()
                .field("is_default",ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .field("dict_code",ConditionOp.eq, dictCode)
                .field("enable",ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .pageSize(1).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isRight() && ValidatorUtil.isNotEmpty(either.get()._2)) {
            return BeanUtils.convertObject(either.get()._2.get(0), ConfigDictionaryEntity.class);
        }
        return null;
    }

    /**
     * Cache entries are keyed like "select:12:someCode". Because null results are not cached, a
     * dictionary that does not exist is queried again on every call.
     */
    @Override
    @MainTenant
    @Cacheable(cacheNames = "image:configDictionary:select", key = "'select:'+#root.args[0]+':'+#root.args[1]", unless = "#result == null")
    public String select(Long tenantId, String dictCode){
        ConfigDictionaryEntity entity = selectOne(tenantId, dictCode);
        if (entity == null) {
            return null;
        }
        return entity.getDictValue();
    }

    /**
     * Never returns null: a missing entity, an empty array or any parse failure each yield a new
     * empty list. Empty lists are excluded from the cache, so these cases are re-read each time.
     */
    @Override
    @MainTenant
    @Cacheable(cacheNames = "image:configDictionary:selectItems", key = "'selectItems:'+#root.args[0]+':'+#root.args[1]", unless = "#result == null || #result.size() == 0")
    public List<ConfigDictionaryItem> selectItems(Long tenantId, String dictCode){
        ConfigDictionaryEntity entity = selectOne(tenantId, dictCode);
        if (entity == null) {
            return new ArrayList<>();
        } else {
            try {
                // The first untyped parse only detects a null or empty array; the typed parse
                // below then builds the items.
                JSONArray array = JSON.parseArray(entity.getDictValue());
                if (array == null || array.isEmpty()) {
                    return new ArrayList<>();
                }
                return JSON.parseArray(entity.getDictValue(), ConfigDictionaryItem.class);
            } catch (Exception e) {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Linear scan in which the first item whose code equals itemCode wins. A null itemCode matches
     * nothing, and the method returns null.
     */
    @Override
    @MainTenant
    @Cacheable(cacheNames = "image:configDictionary:selectItem", key = "'selectItem:'+#root.args[0]+':'+#root.args[1]+':'+#root.args[2]", unless = "#result == null")
    public String selectItem(Long tenantId, String dictCode, String itemCode){
        List<ConfigDictionaryItem> items = selectItems(tenantId, dictCode);
        for (ConfigDictionaryItem item : items) {
            if (item.getItemCode().equals(itemCode)) {
                return item.getItemValue();
            }
        }
        return null;
    }

    @Override
    @MainTenant
    public <T> T selectItem(Long tenantId, String dictCode, String itemCode, Class<T> tClass) {
        String itemValue = selectItem(tenantId, dictCode, itemCode);
        if (itemValue == null) {
            return null;
        } else {
            try {
                return TypeUtils.cast(itemValue, tClass, ParserConfig.getGlobalInstance());
            } catch (Exception e) {
                return null;
            }
        }
    }
    @Override
    public JSONObject getDictionaryJson(Map<String, ConfigDictionaryItem> dictionaryMap, String ticketCode, Map<String, Object> ticketMap) {
        return getDictionaryJson(dictionaryMap, ticketCode, ticketMap, false);
    }
    @Override
    public JSONObject getDictionaryJson(Map<String, ConfigDictionaryItem> dictionaryMap, String ticketCode, Map<String, Object> ticketMap, boolean ingoreBlankValue) {
        if (null != dictionaryMap && dictionaryMap.get(ticketCode) != null) {
            return getDictionaryJson(dictionaryMap.get(ticketCode).getItemValue(), ticketMap, ingoreBlankValue);
        }
        return new JSONObject();
    }

    @Override
    public JSONObject getDictionaryJson(String fieldList, Map<String, Object> ticketMap) {
        return getDictionaryJson(fieldList, ticketMap, false);
    }

    /**
     * Each array entry names orgField (source key), sourField (target key) and optionally
     * expression and defaultValue. A missing or empty source value starts as "". For example, an
     * entry with orgField amt, sourField amount and expression #value + '.00', applied to amt=12,
     * puts amount "12.00".
     */
    private JSONObject getDictionaryJson(String fieldList, Map<String, Object> ticketMap, boolean ingoreBlankValue) {
        JSONObject pushJson = new JSONObject();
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
                    // 创建解析器
                    ExpressionParser parser = new SpelExpressionParser();
                    // SpEL上下文
                    EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
                    // 给上下文赋值
                    context.setVariable("value", value);
                    // Exposes the whole source map as #obj, so an expression can combine several
                    // fields, for example #obj['a'].
                    context.setVariable("obj", new JSONObject(ticketMap));
                    // Unlike the context-taking overload, a null expression result is not reset to
                    // an empty string here.
                    value = parser.parseExpression(object.getString("expression")).getValue(context, String.class);
                }
            } catch (Exception e) {
                String errInfo = String.format("转换表达式异常.key:%s，value:%s，expression:%s", orgField, value, object.getString("expression"));
                logger.error(errInfo, e);
            }

            // The default applies only after the expression step, so it also covers expressions
            // that produced an empty result.
            if (ValidatorUtil.isEmpty(value) && ValidatorUtil.isNotEmpty(object.getString("defaultValue"))) {
                value = object.getString("defaultValue");
            }
            // With ingoreBlankValue set, blank values leave the target key out entirely instead of
            // writing an empty string.
            if (ingoreBlankValue) {
                if (StringUtils.isNotBlank(value)) {
                    pushJson.put(sourField, value);
                }
            } else {
                pushJson.put(sourField, value);
            }
        }
        return pushJson;
    }

    @Override
    public JSONObject getDictionaryJson(Map<String, ConfigDictionaryItem> dictionaryMap, String ticketCode, Map<String, Object> ticketMap, EvaluationContext context) {
        return getDictionaryJson(dictionaryMap, ticketCode, ticketMap, context,false);
    }
    @Override
    public JSONObject getDictionaryJson(Map<String, ConfigDictionaryItem> dictionaryMap, String ticketCode, Map<String, Object> ticketMap, EvaluationContext context, boolean ingoreBlankValue) {
        if (null != dictionaryMap && dictionaryMap.get(ticketCode) != null) {
            return getDictionaryJson(dictionaryMap.get(ticketCode).getItemValue(), ticketMap, context, ingoreBlankValue);
        }
        return new JSONObject();
    }

    @Override
    public JSONObject getDictionaryJson(String fieldList, Map<String, Object> ticketMap, EvaluationContext context) {
        return getDictionaryJson(fieldList,ticketMap, context, false);
    }

    @Override
    public JSONObject getDictionaryJson(String fieldList, Map<String, Object> ticketMap, EvaluationContext context, boolean ingoreBlankValue) {
        JSONObject pushJson = new JSONObject();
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
                    // 创建解析器
                    ExpressionParser parser = new SpelExpressionParser();
                    // 给上下文赋值
                    context.setVariable("value", value);
                    context.setVariable("obj", new JSONObject(ticketMap));
                    value = parser.parseExpression(object.getString("expression")).getValue(context, String.class);
                    // A null result becomes "" so that the default value step and the blank filter
                    // treat it as empty.
                    if (value == null) {
                        value = "";
                    }
                }
            } catch (Exception e) {
                String errInfo = String.format("转换表达式异常.组装key:%s，value:%s，expression:%s", orgField, value, object.getString("expression"));
                logger.error(errInfo, e);
            }

            if (ValidatorUtil.isEmpty(value) && ValidatorUtil.isNotEmpty(object.getString("defaultValue"))) {
                value = object.getString("defaultValue");
            }
            if (ingoreBlankValue) {
                if (StringUtils.isNotBlank(value)) {
                    pushJson.put(sourField, value);
                }
            } else {
                pushJson.put(sourField, value);
            }
        }
        return pushJson;
    }

    @Override
    @MainTenant
    public JSONObject getDictionaryJson(long tenantId, DictEnum dictEnum, String ticketCode, JSONObject sourceInvoiceData) {
        List<ConfigDictionaryItem> dictionaryItemList = selectItems(tenantId, dictEnum.getCode());
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, Function.identity()));

        if (null != dictionaryMap && dictionaryMap.get(ticketCode) != null) {
            JSONObject data = sourceInvoiceData;
            //取值路径
            String path = dictionaryMap.get(ticketCode).getPath();
            // When the item has a JSONPath, the source is narrowed to the object at that path. For
            // example, path $.detail on {"detail":{"no":"A1"}} maps from {"no":"A1"}. A path that
            // finds nothing gives an empty object, so every field falls back to its default value.
            if (StringUtils.isNotBlank(path)) {
                data = (JSONObject) JSONPath.eval(sourceInvoiceData, path);
                if (data == null) {
                    data = new JSONObject();
                }
            }
            return getDictionaryJson(dictionaryMap.get(ticketCode).getItemValue(), data, true);
        }
        return new JSONObject();
    }

    @Override
    public ConfigDictionaryEntity selectById(Long dictId) {
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), dictId);
        if (either.isLeft()) {
            return null;
        }
        return BeanUtils.convertObject(either.get(), ConfigDictionaryEntity.class);
    }
}
