/*
 * Maps recognised data (discern) to a JSON object keyed by meta fields, using the items of one
 * configured data mapping. Each item names one or more source fields, an optional SpEL expression
 * and a default value. Each field's value passes through getValue, and the field values are
 * concatenated into the item's output.
 */
package com.calnelor.elephant.wilmar.image.core.expand.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDataMappingService;
import com.calnelor.elephant.wilmar.image.core.expand.ConfigService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ConfigDataMappingItemEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;

@Service
public class ConfigServiceImpl implements ConfigService {

    @Autowired
    private ConfigDataMappingService configDataMappingService;

    @Override
    public JSONObject mappingInterfaceData(Long configDataMappingId, JSONObject discern, ImageEntity imageEntity){

        List<ConfigDataMappingItemEntity> dataMappingItems
                = configDataMappingService.selectConfigDataMappingItems(configDataMappingId);

        if(ValidatorUtil.isEmpty(dataMappingItems)){
            // With no mapping items, the input object itself is returned unchanged rather than a
            // new result.
            return discern;
        }

        JSONObject result = new JSONObject();

        dataMappingItems.forEach(item -> {
            String metaField = item.getMetaField();
            String itemFields = item.getConfigDataMappingItemFields();
            // Fields are comma-separated. An array field is joined without a separator, e.g.
            // ["ab","cd"] gives "abcd". If reading the field as an array throws or yields nothing,
            // its plain string value is used.
            String[] fieldValues = Arrays.stream(itemFields.split(",")).map(field -> {
                String value = null;
                try{
                    JSONArray array = discern.getJSONArray(field);
                    if(ValidatorUtil.isNotEmpty(array)){
                        value = StringUtils.join(array, "");
                    }
                }catch (Exception ignored){
                }

                if(ValidatorUtil.isEmpty(value)){
                    value = discern.getString(field);
                }

                value = getValue(item.getValueExpression(), value, discern, item.getDefaultValue(), imageEntity);

                return value;
            }).toArray(String[]::new);

            // An item is skipped only when its first field's value is empty. Empty later fields
            // still join, e.g. values "X", "" and "Y" give "XY".
            if(fieldValues == null || 0 == fieldValues.length || ValidatorUtil.isEmpty(fieldValues[0])){
                return;
            }

            String metaValue = StringUtils.join(fieldValues);

            result.put(metaField, metaValue);
        });

        return result;
    }

    private String getValue(String expression, String value,
                            JSONObject discern,
                            String defaultValue, ImageEntity imageEntity){
        try{
            // Null or empty values become "" first, so the expression's #value is never null. The
            // expression also sees #obj (the whole discern) and #imageEntity. An empty result
            // falls back to the default, and any exception returns the default, which may be null.
            if(ValidatorUtil.isEmpty(value)){
                value = "";
            }

            if(ValidatorUtil.isNotEmpty(expression)){
                ExpressionParser parser = new SpelExpressionParser();
                EvaluationContext context = new StandardEvaluationContext();
                context.setVariable("value", value);
                context.setVariable("obj", discern);
                context.setVariable("imageEntity", imageEntity);
                value = parser.parseExpression(expression).getValue(context, String.class);
            }

            if(ValidatorUtil.isEmpty(value) && defaultValue != null){
                value = defaultValue;
            }

            return value;

        }catch (Exception e){
            return defaultValue;
        }
    }
}
