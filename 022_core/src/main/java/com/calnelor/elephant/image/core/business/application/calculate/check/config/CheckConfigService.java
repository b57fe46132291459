/*
 * Declares loading and saving of a tenant's user rules, system rules and display texts. The three
 * bulk loads are held in Spring caches, keyed by tenant code plus category code. Null or empty
 * results are never cached, so they are fetched again on every call. Each save evicts one entry
 * from its matching cache, with the key built from the saved entity's tenant and category, so the
 * next load re-reads that data.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.config;

import com.calnelor.imagesaas.dict.CheckCategory;
import com.calnelor.imagesaas.entity.CheckDisplayText;
import com.calnelor.imagesaas.entity.CheckSystemConfig;
import com.calnelor.imagesaas.entity.CheckUserConfig;

import java.util.List;
import java.util.Map;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

public interface CheckConfigService {

    /**
     * 按照code划分，加载用户配置
     *
     * @param tenantCode tenantCode
     * @param category category
     * @return 按code分组的用户配置
     */
    Map<String, List<CheckUserConfig>> loadUserConfigsByGroup(String tenantCode, CheckCategory category);


    /**
     * The key is a two-element list. A null category gives a null second element through safe
     * navigation rather than an error.
     */
    @Cacheable(cacheNames = "imagev2:checkUserConfig", key = "{#tenantCode, #category?.code}", unless = "#result == null || #result.size() == 0")
    List<CheckUserConfig> loadUserConfigs(String tenantCode, CheckCategory category);


    /**
     * Single-rule lookup by id, with no cache annotation, so every call goes to the underlying
     * store.
     */
    CheckUserConfig loadUserConfig(Long id);


    @Cacheable(cacheNames = "imagev2:checkSystemConfig", key = "{#tenantCode, #category?.code}", unless = "#result == null || #result.size() == 0")
    List<CheckSystemConfig> loadSystemConfigs(String tenantCode, CheckCategory category);


    /**
     * 加载系统所有规则的文案, 按规则code分组
     *
     * @param tenantCode tenantCode
     * @param category category
     * @return 规则code到文案列表的映射
     */
    @Cacheable(cacheNames = "imagev2:checkDisplayText", key = "{#tenantCode, #category?.code}", unless = "#result == null || #result.size() == 0")
    Map<String, List<CheckDisplayText>> loadAllDisplayTexts(String tenantCode, CheckCategory category);


    /**
     * Single-text lookup by id, also not cached.
     */
    CheckDisplayText loadDisplayText(Long id);


    List<CheckDisplayText> loadDisplayTexts(CheckUserConfig userConfig);


    /**
     * Evicts only the user-config entry. The system-config and display-text caches are left as
     * they are by this save.
     */
    @CacheEvict(cacheNames = "imagev2:checkUserConfig", key = "{#userConfig?.tenant, #userConfig?.category}")
    Integer save(CheckUserConfig userConfig);


    @CacheEvict(cacheNames = "imagev2:checkSystemConfig", key = "{#systemConfig?.tenant, #systemConfig?.category}")
    Integer save(CheckSystemConfig systemConfig);


    /**
     * The evicted value is the whole code-to-texts map for one tenant and category, so saving one
     * text makes the next call reload that entire map.
     */
    @CacheEvict(cacheNames = "imagev2:checkDisplayText", key = "{#displayText?.tenant, #displayText?.category}")
    Integer save(CheckDisplayText displayText);


}
