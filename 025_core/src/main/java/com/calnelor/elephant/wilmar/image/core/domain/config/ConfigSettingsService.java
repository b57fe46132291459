package com.calnelor.elephant.wilmar.image.core.domain.config;

import com.alibaba.fastjson.JSONObject;

/**
 * Tenant-scoped settings lookup. The overloads differ only in whether the raw string, a typed
 * value, or a fallback default is returned when nothing is configured.
 */
public interface ConfigSettingsService {

    /**
     * 是否可以保存数据
     * @param entity 数据
     * @return Boolean
     */
    boolean canSave(String entity);

    /**
     * 获取当前租户下所有的配置
     * @param tenantId 租户编号
     * @return JSONObject
     */
    JSONObject select(Long tenantId);

    /**
     * 根据配置编号查找配置信息
     * @param tenantId 租户编号
     * @param settingCode 配置项编码
     * @return String
     */
    String select(Long tenantId, String settingCode);

    /**
     * 根据配置编码, 获取配置, 如果没有配置, 则返回默认值
     * @param tenantId 租户编号
     * @param settingCode 配置项编号
     * @param defaultValue 默认值
     * @return String
     */
    String select(Long tenantId, String settingCode, String defaultValue);

    /**
     * 获取配置
     * @param tenantId 租户编号
     * @param settingCode 配置编码
     * @param tClass 类型
     * @param <T> 泛型
     * @return T
     */
    <T> T select(Long tenantId, String settingCode, Class<T> tClass);

    /**
     * 获取配置, 如果没有配置, 则返回默认值
     * @param tenantId 租户编号
     * @param settingCode 配置编码
     * @param tClass 类型
     * @param defaultValue 默认值
     * @param <T> 泛型
     * @return T
     */
    <T> T select(Long tenantId, String settingCode, Class<T> tClass, T defaultValue);
}
