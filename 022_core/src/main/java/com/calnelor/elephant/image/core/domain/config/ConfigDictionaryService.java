/*
 * Declares the dictionary configuration operations: looking up a dictionary or its items by isv id
 * and dictionary code, and building JSON objects from dictionary items with a map of placeholder
 * values. The getDictionaryJson overloads differ in whether they take a prepared item map, a
 * Spring EvaluationContext and an isContain flag. The interface is marked deprecated.
 */
package com.calnelor.elephant.image.core.domain.config;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.repository.model.ConfigDictionaryEntity;

import java.util.List;
import java.util.Map;

import org.springframework.expression.EvaluationContext;

/**
 * 字典配置生成json
 *
 */
@Deprecated
public interface ConfigDictionaryService {

    boolean canSave(ConfigDictionaryEntity configDictionary);


    /**
     * Returns a String for a dictionary, keyed by both the isv id and the dictionary code.
     */
    String select(Long isvId, String dictCode);

    List<ConfigDictionaryItem> selectItems(Long isvId, String dictCode);

    /**
     * Picks one item by key within the dictionary; the overload below names the class the value is
     * returned as.
     */
    String selectItem(Long isvId, String dictCode, String key);

    <T> T selectItem(Long isvId, String dictCode, String key, Class<T> valueType);

    JSONObject getDictionaryJson(Map<String, ConfigDictionaryItem> dictionaryItemMap, String dictCode, Map<String, Object> placeholderHolder);

    JSONObject getDictionaryJson(Map<String, ConfigDictionaryItem> dictionaryItemMap, String dictCode, Map<String, Object> placeholderHolder, boolean isContain);

    JSONObject getDictionaryJson(String dictCode, Map<String, Object> placeholderHolder);

    /**
     * Unlike its siblings, this overload names its second parameter expression rather than
     * dictCode.
     */
    JSONObject getDictionaryJson(Map<String, ConfigDictionaryItem> dictionaryItemMap, String expression, Map<String, Object> placeholderHolder, EvaluationContext context);

    JSONObject getDictionaryJson(Map<String, ConfigDictionaryItem> dictionaryItemMap, String dictCode, Map<String, Object> placeholderHolder, EvaluationContext context, boolean isContain);

    JSONObject getDictionaryJson(String dictCode, Map<String, Object> placeholderHolder, EvaluationContext context);

    JSONObject getDictionaryJson(String dictCode, Map<String, Object> placeholderHolder, EvaluationContext context, boolean isContain);

    /**
     * Takes a DictEnum instead of a code string, plus an existing JSONObject alongside the
     * expression.
     */
    JSONObject getDictionaryJson(long isvId, DictEnum dictEnum, String expression, JSONObject jsonObject);

    /**
     * Its only key is an isv id.
     */
    ConfigDictionaryEntity selectById(Long isvId);
}
