/*
 * Builds an interface request object from a recognition result, the discern JSON, using the
 * mapping items loaded for a mapping config id. For each item it reads one or more comma-separated
 * source keys from discern and turns each into text. Each piece then passes through an optional
 * SpEL expression and a default value. The pieces are joined into the item's meta field in a new
 * JSONObject. When no items are configured, the input object itself is returned instead of a new
 * one.
 */
package com.calnelor.elephant.image.core.expand.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.config.ConfigDataMappingService;
import com.calnelor.elephant.image.core.expand.ConfigService;
import com.calnelor.elephant.image.core.repository.model.ConfigDataMappingItemEntity;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;

/**
 * 配置相关调用
 */
@Service
public class ConfigServiceImpl implements ConfigService {
    /**
     * Supplies the ordered list of mapping items for a config id. Each item gives the target meta
     * field, its source keys, an expression and a default.
     */
    @Autowired
    private ConfigDataMappingService configDataMappingService;

    @Override
    public JSONObject mappingInterfaceData(Long configDataMappingId, JSONObject discern) {
        List<ConfigDataMappingItemEntity> dataMappingItems = configDataMappingService.selectConfigDataMappingItems(configDataMappingId);
        // With no mapping items, the caller gets back the same discern instance. Changes made to
        // the result then also change the input.
        if (ValidatorUtil.isEmpty(dataMappingItems))
            return discern;
        JSONObject result = new JSONObject();
        dataMappingItems.forEach(item -> {
            String metaField = item.getMetaField();
            String itemFields = item.getConfigDataMappingItemFields();
            // Each comma-separated key becomes one piece. For example, keys "a,b" with discern
            // {a:["1","2"], b:"x"} give the pieces "12" and "x", and the meta value "12x".
            String[] fieldValues = Arrays.stream(itemFields.split(",")).map(field -> {
                String value = null;
                try {
                    // Array values are concatenated with no separator. If the key holds a value
                    // that cannot be read as an array, the lookup may throw; the exception is
                    // swallowed and the plain string lookup below is used. An empty array also
                    // falls through to that lookup.
                    JSONArray array = discern.getJSONArray(field);
                    if (ValidatorUtil.isNotEmpty(array))
                        value = StringUtils.join(array, "");
                } catch (Exception e) {
                    //do nothing
                }
                if (ValidatorUtil.isEmpty(value))
                    value = discern.getString(field);
                // Every piece, even a null one, goes through getValue, so the expression and
                // default apply to each key separately, not to the joined value.
                value = getValue(item.getValueExpression(), value, discern, item.getDefaultValue());
                return value;
            }).toArray(String[]::new);
            // Only the first piece decides whether the item is written. If it is empty, the meta
            // field is left out entirely, even when later pieces have values.
            if (fieldValues == null || fieldValues.length == 0 || ValidatorUtil.isEmpty(fieldValues[0])) return;
            // Joins the pieces with no separator, and null pieces count as empty text.
            String metaValue = StringUtils.join(fieldValues);
            result.put(metaField, metaValue);
        });
        return result;
    }

    /**
     * Resolves one piece. Null or empty input becomes "". If an expression is set, it is evaluated
     * with #value bound to that text and #obj bound to the whole discern object, and its String
     * result replaces the value.
     */
    private String getValue(String expression, String value, JSONObject discern, String defaultValue) {
        String newValue = value;
        try {
            if (ValidatorUtil.isEmpty(newValue))
                newValue = "";
            if (ValidatorUtil.isNotEmpty(expression)) {
                ExpressionParser parser = new SpelExpressionParser();
                EvaluationContext context = new StandardEvaluationContext();
                context.setVariable("value", newValue);
                context.setVariable("obj", discern);
                newValue = parser.parseExpression(expression).getValue(context, String.class);
            }
            // The default replaces an empty or null result only when a default is configured.
            // Otherwise the empty result is returned as it is.
            if (ValidatorUtil.isEmpty(newValue) && defaultValue != null)
                newValue = defaultValue;
            return newValue;
        } catch (Exception e) {
            // Any parse or evaluation failure yields the default, which may itself be null. In
            // that case the piece joins as empty text.
            return defaultValue;
        }
    }
}
