/*
 * Turns a category code into a CheckCategory and loads a tenant's check rules through
 * CheckConfigService. It then converts the entities to CheckConfigDTO through CheckConfigMapper.
 * User rules also get their display texts, looked up per rule code for the same tenant and
 * category. System rules are returned as mapped, with no display texts.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.config;

import com.calnelor.imagesaas.dict.CheckCategory;
import com.calnelor.imagesaas.entity.CheckDisplayText;
import com.calnelor.imagesaas.entity.CheckSystemConfig;
import com.calnelor.imagesaas.entity.CheckUserConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CheckConfig {

    /**
     * Source of rule entities and display texts. It is set once in the constructor and shared by
     * both load methods.
     */
    private final CheckConfigService checkConfigService;

    /**
     * Converts entity lists to DTO lists. A null list from the service is returned as null.
     */
    private final CheckConfigMapper mapper;

    /**
     * 加载用户配置.
     *
     * @param tenantCode tenantCode
     * @param category   category
     * @return 用户配置
     */
    public List<CheckConfigDTO> loadUserConfigs(final String tenantCode, final String category) {
        // The code is resolved once, and the same CheckCategory goes to both service calls below,
        // so rules and texts are read for one tenant and category.
        CheckCategory checkCategory = CheckCategory.fromCode(category);
        List<CheckUserConfig> userConfigs = checkConfigService.loadUserConfigs(tenantCode, checkCategory);

        List<CheckConfigDTO> configDTOS = mapper.userMapping(userConfigs);

        // Maps each rule code to its text entries. A DTO whose code has no entry is dropped by the
        // filter and keeps its displayTexts unset.
        Map<String, List<CheckDisplayText>> displayTextMap = checkConfigService.loadAllDisplayTexts(tenantCode, checkCategory);
        /* 查询对应的文案配置表 */
        configDTOS.stream()
                .filter(config -> displayTextMap.containsKey(config.getCode()))
                .forEach(config -> {
                    List<CheckDisplayText> texts = displayTextMap.get(config.getCode());
                    // Builds a key-to-word map for one rule. When two texts share a key, the first
                    // in list order wins, so [(title,A),(title,B)] gives {title=A}.
                    HashMap<String, String> displayText = texts.stream()
                            .collect(Collectors.toMap(CheckDisplayText::getKey, CheckDisplayText::getWord,
                                    (o1, o2) -> o1,
                                    HashMap::new));
                    // The DTO is changed in place, so the list returned below already carries the
                    // texts.
                    config.setDisplayTexts(displayText);
                });
        return configDTOS;
    }


    public List<CheckConfigDTO> loadSystemConfigs(final String tenantCode, final String category) {
        CheckCategory checkCategory = CheckCategory.fromCode(category);
        List<CheckSystemConfig> systemConfigs = checkConfigService.loadSystemConfigs(tenantCode, checkCategory);


        // System rules skip the display-text lookup that loadUserConfigs does.
        return mapper.systemMapping(systemConfigs);
    }

    public CheckConfig(CheckConfigService checkConfigService, CheckConfigMapper mapper) {
        this.checkConfigService = checkConfigService;
        this.mapper = mapper;
    }
}
