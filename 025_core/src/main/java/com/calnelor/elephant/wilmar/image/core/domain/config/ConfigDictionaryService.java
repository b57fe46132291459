package com.calnelor.elephant.wilmar.image.core.domain.config;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.repository.model.ConfigDictionaryEntity;

import java.util.List;
import java.util.Map;

/**
 * Dictionary lookups per tenant. A dictionary value is a string that may hold a JSON array of
 * items, and tenant entries are looked up before default entries.
 */
public interface ConfigDictionaryService {

    /**
     * 是否可以保存数据
     * @param entity 数据
     * @return Boolean
     */
    boolean canSave(ConfigDictionaryEntity entity);

    /**
     * 根据字典编码查询字典数据
     * @param dictCode 字典编码
     * @return String
     */
    String select(Long tenantId, String dictCode);

    /**
     * 根据字典编码查询字典数据项
     * @param dictCode 字典编码
     * @return List ConfigDictionaryItem
     */
    List<ConfigDictionaryItem> selectItems(Long tenantId, String dictCode);

    /**
     * 根据字典编码和字典项编码查询字典数据项的值
     * @param dictCode 字典编码
     * @param itemCode 字典项编码
     * @return String
     */
    String selectItem(Long tenantId, String dictCode, String itemCode);

    /**
     * 根据字典编码和字典项编码查询字典数据项的值，并且转型为泛型类型
     * @param dictCode 字典编码
     * @param itemCode 字典项编码
     * @param tClass 类型
     * @param <T> 泛型
     * @return T
     */
    <T> T selectItem(Long tenantId, String dictCode, String itemCode, Class<T> tClass);

    /**
     * 根据字典项的映射配置生成对象
     * @param dictionaryMap 系统字典map
     * @param ticketCode 字典key
     * @param ticketMap 票据信息
     * @return JSONObject
     */
    JSONObject getDictionaryJson(Map<String, ConfigDictionaryItem> dictionaryMap, String ticketCode, Map<String, Object> ticketMap);

    /**
     * 根据字段映射配置生成对象
     * @param fieldList field List
     * @param ticketMap 票据信息
     * @return JSONObject
     */
    JSONObject getDictionaryJson(String fieldList, Map<String, Object> ticketMap);

    /**
     * 根据编号查询数据
     * @param dictId 字典编号
     * @return ConfigDictionaryEntity
     */
    ConfigDictionaryEntity selectById(Long dictId);

    /**
     * 根据租户编号和字典编号获取 List
     * @param tenantId 租户编号
     * @param dictCode 字典编码
     * @param tClass 类型
     * @return list t
     */
    <T> List<T> selectDict(Long tenantId, String dictCode, Class<T> tClass);
}
