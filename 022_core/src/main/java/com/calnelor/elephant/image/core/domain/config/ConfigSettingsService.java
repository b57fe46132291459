/*
 * Declares tenant-scoped settings access: saving a ConfigSettings entity, checking whether a key
 * may be saved, and reading all settings as JSON or one key as a string or typed value, with
 * overloads that add a fallback default.
 */
package com.calnelor.elephant.image.core.domain.config;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.imagesaas.entity.ConfigSettings;

@Deprecated
public interface ConfigSettingsService {

    void save(Long tenantId, ConfigSettings entity);

    boolean canSave(String configKey);

    JSONObject select(Long tenantId);

    JSONObject select(Long tenantId, boolean selectDefault);

    String select(Long tenantId, String configKey);

    String select(Long tenantId, String configKey, String defaultValue);

    <T> T select(Long tenantId, String configKey, Class<T> tClass);

    <T> T select(Long tenantId, String configKey, Class<T> tClass, T defaultValue);

}
