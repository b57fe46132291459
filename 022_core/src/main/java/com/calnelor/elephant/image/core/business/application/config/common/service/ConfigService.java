package com.calnelor.elephant.image.core.business.application.config.common.service;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.imagesaas.entity.ConfigDictionary;
import com.calnelor.imagesaas.entity.ConfigSettings;

import java.util.List;
import java.util.Map;

import org.springframework.cache.annotation.Cacheable;

/**
 * 配置服务
 **/
public interface ConfigService {

    /**
     * 查询基础配置
     * @param tenantId
     * @return
     */
    @Cacheable(cacheNames = "image:configSettings", key = "#root.args[0]", unless = "#result == null")
    ConfigSettings selectSettings(Long tenantId);

    /**
     * 查询字典数据
     * @param tenantId
     * @param dictCode
     * @return
     */
    ConfigDictionary selectDictionaryWithoutEnable(Long tenantId, String dictCode);

    /**
     * 查询字典数据
     * @param tenantId
     * @param dictCode
     * @return
     */
    ConfigDictionary selectDictionary(Long tenantId, String dictCode);

    /**
     * 查询字典内容
     * @param tenantId
     * @param dictCode
     * @return
     */
    @Cacheable(cacheNames = "image:configDict", key = "#root.args[0]+':'+#root.args[1]", unless = "#result == null")
    String selectDict(Long tenantId, String dictCode);

    /**
     * 查询字典内容
     * @param tenantId
     * @param dictCode
     * @param tClass
     * @param <T>
     * @return
     */
    @Cacheable(cacheNames = "image:configDict:T", key = "#root.args[0]+':'+#root.args[1]+':'+#root.args[2]", unless = "#result == null")
    <T> List<T> selectDict(Long tenantId, String dictCode, Class<T> tClass);

    /**
     * 查询字典内容
     * @param tenantId
     * @param dictCode
     * @param tClass
     * @param <T>
     * @return
     */
    @Cacheable(cacheNames = "image:configDictObj:T", key = "#root.args[0]+':'+#root.args[1]+':'+#root.args[2]", unless = "#result == null")
    <T> T selectDictObj(Long tenantId, String dictCode, Class<T> tClass);

    /**
     * 查询字典json内容, dict value必须为json数组结构
     * @param tenantId
     * @param dictCode
     * @return
     */
    @Cacheable(cacheNames = "image:configDict:json", key = "#root.args[0]+':'+#root.args[1]", unless = "#result == null")
    List<JSONObject> selectDictJSON(Long tenantId, String dictCode);

    /**
     * 根据租户code查询字典内容
     * @param tenantCode
     * @param dictCode
     * @return
     */
    @Cacheable(cacheNames = "image:configDict", key = "#root.args[0]+':'+#root.args[1]", unless = "#result == null")
    String selectDictByTenantCode(String tenantCode, String dictCode);

    /**
     * 根据租户code查询字典内容
     * @param tenantCode
     * @param dictCode
     * @param tClass
     * @param <T>
     * @return
     */
    @Cacheable(cacheNames = "image:configDict:T", key = "#root.args[0]+':'+#root.args[1]+':'+#root.args[2]", unless = "#result == null")
    <T> List<T> selectDictByTenantCode(String tenantCode, String dictCode, Class<T> tClass);

    /**
     * 根据租户code查询字典json内容, dict value必须为json数组结构
     * @param tenantCode
     * @param dictCode
     * @return
     */
    @Cacheable(cacheNames = "image:configDict:json", key = "#root.args[0]+':'+#root.args[1]", unless = "#result == null")
    List<JSONObject> selectDictJSONByTenantCode(String tenantCode, String dictCode);
    /**
     * 根据dict_code查询字典 返回租户id 与 dict_value的map
     * @param dictCode
     * @return
     */
    @Cacheable(cacheNames = "image:configDict:map", key = "#root.args[0]", unless = "#result == null")
    Map<Long, String> selectDictByDictCode(String dictCode);
}
