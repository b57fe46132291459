/*
 * Loads and saves three kinds of check settings (user configs, system configs and display texts),
 * each kept as standard rows with no tenant plus per-tenant rows in one entity store reached
 * through the wrapper. Most load methods run two queries with one reused request builder: first
 * the standard rows, then the same filters with the standard flag swapped for the tenant. They
 * then lay the tenant rows over the standard ones by code, and by key for texts. Each save method
 * decides from the tenant field whether a row is standard and looks up every row sharing its
 * category and code. It then updates the matching row, writes nothing when a tenant value equals
 * the standard one, or creates a new row.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.config;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.CheckCategory;
import com.calnelor.imagesaas.dict.CheckGroup;
import com.calnelor.imagesaas.entity.CheckDisplayText;
import com.calnelor.imagesaas.entity.CheckSystemConfig;
import com.calnelor.imagesaas.entity.CheckUserConfig;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring bean built through the constructor at the end of the class; its only state is the entity
 * service, so calls share nothing else.
 */
@Service
public class CheckConfigServiceImpl implements CheckConfigService {

    /**
     * Every read and write goes through this wrapper; rows come back as maps keyed by entity field
     * codes and are turned into typed objects with fromOQSMap.
     */
    private final PlainEntityServiceWrapper entityService;

    /**
     * Builds on loadUserConfigs, keeps only visible configs, and groups them under the description
     * of their group. Sorting by group code before collecting into a LinkedHashMap makes the map's
     * order follow that sort: configs in groups B, A, B come out as A's description first, then
     * B's, holding both B configs in their original relative order.
     */
    @MainTenant
    @Override
    public Map<String, List<CheckUserConfig>> loadUserConfigsByGroup(String tenantCode,
                                                                     CheckCategory category) {
        List<CheckUserConfig> userConfigs = loadUserConfigs(tenantCode, category);
        return userConfigs.stream().filter(CheckUserConfig::getVisiable)
            .sorted(Comparator.comparing(CheckUserConfig::getGroup))
            .collect(Collectors.groupingBy(
                userConfig -> CheckGroup.fromCode(userConfig.getGroup()).getDesc(),
                LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * The result holds one entry per standard row of the category; a tenant row only changes
     * fields of the standard row with the same code, and a tenant row with no standard counterpart
     * is not returned.
     */
    @MainTenant
    @Override
    public List<CheckUserConfig> loadUserConfigs(String tenantCode, CheckCategory category) {
        RequestBuilder requestBuilder = new RequestBuilder()
            .field(EntityMeta.CheckUserConfig.IS_STANDARD.code(), ConditionOp.eq, true)
            .field(EntityMeta.CheckUserConfig.CATEGORY.code(), ConditionOp.eq, category.getCode());
        List<Map<String, Object>> standardUserConfigs = entityService.findByCondition(
            EntityMeta.CheckUserConfig.code(), requestBuilder.build()).getRows();
        // The builder is mutated in place, so the second query keeps the category filter and
        // replaces the standard flag with the tenant filter.
        requestBuilder.removeField(EntityMeta.CheckUserConfig.IS_STANDARD.code())
            .field(EntityMeta.CheckUserConfig.TENANT.code(), ConditionOp.eq, tenantCode);
        // Tenant rows are indexed by code for the merge below; two tenant rows with the same code
        // make Collectors.toMap throw IllegalStateException.
        Map<String, Map<String, Object>> tenantUserConfigMap = entityService.findByCondition(
                EntityMeta.CheckUserConfig.code(), requestBuilder.build()).getRows()
            .stream().map(map -> {
                // Dropping null-valued entries means the putAll below only overwrites fields the
                // tenant row actually sets. Example: standard {enable=true, settings=x} with
                // tenant {enable=false, settings=null} merges to {enable=false, settings=x}.
                map.entrySet().removeIf(entry -> entry.getValue() == null);
                return map;
            })
            .collect(Collectors.toMap(
                map -> MapUtils.getString(map, EntityMeta.CheckUserConfig.CODE.code()),
                Function.identity()));
        return standardUserConfigs.stream().map(map -> {
            String code = MapUtils.getString(map, EntityMeta.CheckUserConfig.CODE.code());
            Map<String, Object> tenantUserConfig = tenantUserConfigMap.get(code);
            if (tenantUserConfig != null) {
                // The standard row's map is changed in place, so tenant values win on every key
                // both maps hold.
                map.putAll(tenantUserConfig);
            }
            return CheckUserConfig.fromOQSMap(map);
        }).collect(Collectors.toList());
    }

    /**
     * Reads one row by id, standard or tenant, with no merge against the standard row.
     */
    @MainTenant
    @Override
    public CheckUserConfig loadUserConfig(Long userConfigId) {
        Map<String, Object> entityMap = entityService.findOne(EntityMeta.CheckUserConfig.code(), userConfigId);
        return CheckUserConfig.fromOQSMap(entityMap);
    }

    /**
     * Unlike the user-config load, a tenant row replaces the whole standard row of its code rather
     * than merging field by field, and tenant rows without a standard counterpart are kept. The
     * list starts with the tenant rows in query order, followed by the standard rows whose code no
     * tenant row uses.
     */
    @MainTenant
    @Override
    public List<CheckSystemConfig> loadSystemConfigs(String tenantCode, CheckCategory category) {
        RequestBuilder requestBuilder = new RequestBuilder()
            .field(EntityMeta.CheckSystemConfig.IS_STANDARD.code(), ConditionOp.eq, true)
            .field(EntityMeta.CheckSystemConfig.CATEGORY.code(), ConditionOp.eq, category.getCode());
        List<Map<String, Object>> standardSystemConfigs = entityService.findByCondition(
            EntityMeta.CheckSystemConfig.code(), requestBuilder.build()).getRows();
        requestBuilder.removeField(EntityMeta.CheckSystemConfig.IS_STANDARD.code())
            .field(EntityMeta.CheckSystemConfig.TENANT.code(), ConditionOp.eq, tenantCode);
        List<Map<String, Object>> tenantSystemConfigs = entityService.findByCondition(
            EntityMeta.CheckSystemConfig.code(), requestBuilder.build()).getRows();
        // Codes the tenant already has rows for; a standard row with one of these codes is left
        // out.
        Set<String> tenantCodeMap = tenantSystemConfigs.stream().map(
                map -> MapUtils.getString(map, EntityMeta.CheckSystemConfig.CODE.code()))
            .collect(Collectors.toSet());
        standardSystemConfigs.forEach(map -> {
            String code = MapUtils.getString(map, EntityMeta.CheckSystemConfig.CODE.code());
            if (!tenantCodeMap.contains(code)) {
                // Appending after all tenant rows puts the standard fallbacks at the end of the
                // result.
                tenantSystemConfigs.add(map);
            }
        });
        return tenantSystemConfigs.stream().map(CheckSystemConfig::fromOQSMap)
            .collect(Collectors.toList());
    }

    /**
     * Same merge as loadUserConfigs, but a text is identified by code and key together, so the
     * index key joins the two with a colon: code A and key title give "A:title". The merged texts
     * are grouped by code into a plain HashMap, so the order of the groups is not defined.
     */
    @MainTenant
    @Override
    public Map<String, List<CheckDisplayText>> loadAllDisplayTexts(String tenantCode,
                                                                   CheckCategory category) {
        RequestBuilder requestBuilder = new RequestBuilder()
            .field(EntityMeta.CheckDisplayText.IS_STANDARD.code(), ConditionOp.eq, true)
            .field(EntityMeta.CheckDisplayText.CATEGORY.code(), ConditionOp.eq, category.getCode());
        List<Map<String, Object>> standardDisplayTexts = entityService.findByCondition(
            EntityMeta.CheckDisplayText.code(), requestBuilder.build()).getRows();
        requestBuilder.removeField(EntityMeta.CheckDisplayText.IS_STANDARD.code())
            .field(EntityMeta.CheckDisplayText.TENANT.code(), ConditionOp.eq, tenantCode);
        Map<String, Map<String, Object>> tenantDisplayTextMap = entityService.findByCondition(
                EntityMeta.CheckDisplayText.code(), requestBuilder.build()).getRows()
            .stream().map(map -> {
                // Same null stripping as in loadUserConfigs, so a tenant text overrides only the
                // fields it sets.
                map.entrySet().removeIf(entry -> entry.getValue() == null);
                return map;
            })
            .collect(Collectors.toMap(
                map -> MapUtils.getString(map, EntityMeta.CheckDisplayText.CODE.code()) + ":" + MapUtils.getString(map, EntityMeta.CheckDisplayText.KEY.code()),
                Function.identity()));
        return standardDisplayTexts.stream().map(map -> {
                String code = MapUtils.getString(map, EntityMeta.CheckDisplayText.CODE.code());
                String key = MapUtils.getString(map, EntityMeta.CheckDisplayText.KEY.code());
                Map<String, Object> tenantDisplayText = tenantDisplayTextMap.get(code + ":" + key);
                if (tenantDisplayText != null) {
                    map.putAll(tenantDisplayText);
                }
                return CheckDisplayText.fromOQSMap(map);
            }
        ).collect(Collectors.groupingBy(CheckDisplayText::getCode));
    }

    /**
     * A single row by id, returned as stored with no standard merge.
     */
    @MainTenant
    @Override
    public CheckDisplayText loadDisplayText(Long displayTextId) {
        Map<String, Object> entityMap = entityService.findOne(EntityMeta.CheckDisplayText.code(), displayTextId);
        return CheckDisplayText.fromOQSMap(entityMap);
    }

    /**
     * Narrows both queries to one config's category and code and takes the tenant from the config
     * itself, so the tenant rows can be indexed by key alone.
     */
    @MainTenant
    @Override
    public List<CheckDisplayText> loadDisplayTexts(CheckUserConfig userConfig) {
        RequestBuilder requestBuilder = new RequestBuilder()
            .field(EntityMeta.CheckDisplayText.IS_STANDARD.code(), ConditionOp.eq, true)
            .field(EntityMeta.CheckDisplayText.CATEGORY.code(), ConditionOp.eq, userConfig.getCategory())
            .field(EntityMeta.CheckDisplayText.CODE.code(), ConditionOp.eq, userConfig.getCode());
        List<Map<String, Object>> standardDisplayTexts = entityService.findByCondition(
            EntityMeta.CheckDisplayText.code(), requestBuilder.build()).getRows();
        requestBuilder.removeField(EntityMeta.CheckDisplayText.IS_STANDARD.code())
            .field(EntityMeta.CheckDisplayText.TENANT.code(), ConditionOp.eq, userConfig.getTenant());
        // A duplicate key among the tenant rows makes toMap throw IllegalStateException.
        Map<String, Map<String, Object>> tenantDisplayTextMap = entityService.findByCondition(
                EntityMeta.CheckDisplayText.code(), requestBuilder.build()).getRows()
            .stream().map(map -> {
                map.entrySet().removeIf(entry -> entry.getValue() == null);
                return map;
            })
            .collect(Collectors.toMap(
                map -> MapUtils.getString(map, EntityMeta.CheckDisplayText.KEY.code()),
                Function.identity()));
        return standardDisplayTexts.stream().map(map -> {
                String key = MapUtils.getString(map, EntityMeta.CheckDisplayText.KEY.code());
                Map<String, Object> tenantDisplayText = tenantDisplayTextMap.get(key);
                if (tenantDisplayText != null) {
                    map.putAll(tenantDisplayText);
                }
                return CheckDisplayText.fromOQSMap(map);
            }
        ).collect(Collectors.toList());
    }

    /**
     * Returns 1 or 0 for a create, 1 when nothing needs writing, or whatever updateById returns
     * for an update. A config with an empty tenant is saved as the standard row; otherwise it is
     * saved as that tenant's override.
     */
    @MainTenant
    @Override
    public Integer save(CheckUserConfig userConfig) {
        // The standard flag is set on the caller's object, so both the stored map and the caller
        // see it.
        Boolean isStandard = ValidatorUtil.isEmpty(userConfig.getTenant());
        userConfig.setIsStandard(isStandard);
        RequestBuilder requestBuilder = new RequestBuilder()
            .field(EntityMeta.CheckUserConfig.CATEGORY.code(), ConditionOp.eq, userConfig.getCategory())
            .field(EntityMeta.CheckUserConfig.CODE.code(), ConditionOp.eq, userConfig.getCode());
        // Loads the rows of every tenant plus the standard row for this category and code; the two
        // filters below pick from this list in memory.
        List<CheckUserConfig> userConfigs = entityService.findByCondition(
                EntityMeta.CheckUserConfig.code(), requestBuilder.build()).getRows().stream()
            .map(CheckUserConfig::fromOQSMap).collect(Collectors.toList());
        // With no standard row, a new empty config with null fields is used for the comparison
        // below.
        CheckUserConfig standardUserConfig = userConfigs.stream()
            .filter(CheckUserConfig::getIsStandard)
            .findFirst()
            .orElse(new CheckUserConfig());
        // For a standard save the first standard row matches; for a tenant save, the first
        // non-standard row of the same tenant matches.
        CheckUserConfig savedUserConfig = userConfigs.stream()
            .filter(config -> isStandard.equals(config.getIsStandard()))
            .filter(config -> isStandard || StringUtils.equals(config.getTenant(), userConfig.getTenant()))
            .findFirst()
            .orElse(new CheckUserConfig());
        // An existing row for the same tenant is updated. When saving a standard config, the
        // existing standard row is the one updated.
        if (savedUserConfig.getId() != null) {
            return entityService.updateById(EntityMeta.CheckUserConfig.code(), savedUserConfig.getId(),
                userConfig.toOQSMap());
        } else if (Objects.equals(standardUserConfig.getEnable(), userConfig.getEnable())
            && Objects.equals(standardUserConfig.getType(), userConfig.getType())
            && Objects.equals(standardUserConfig.getSettings(), userConfig.getSettings())) {
            // A tenant save whose enable, type and settings equal the standard row's writes
            // nothing, because loading would merge to the same values anyway. With no standard row
            // all three compared fields are null, so a save with all three null also writes
            // nothing.
            return 1;
        } else {
            // The id is cleared so no id carried by the caller's object goes into the map handed
            // to create.
            userConfig.setId(null);
            Long id = entityService.create(EntityMeta.CheckUserConfig.code(), userConfig.toOQSMap());
            return id != null ? 1 : 0;
        }
    }

    /**
     * The same decision as the user-config save, with the enable expression, type expression and
     * settings as the fields compared against the standard row.
     */
    @MainTenant
    @Override
    public Integer save(CheckSystemConfig systemConfig) {
        Boolean isStandard = ValidatorUtil.isEmpty(systemConfig.getTenant());
        systemConfig.setIsStandard(isStandard);
        RequestBuilder requestBuilder = new RequestBuilder()
            .field(EntityMeta.CheckSystemConfig.CATEGORY.code(), ConditionOp.eq, systemConfig.getCategory())
            .field(EntityMeta.CheckSystemConfig.CODE.code(), ConditionOp.eq, systemConfig.getCode());
        List<CheckSystemConfig> systemConfigs = entityService.findByCondition(
                EntityMeta.CheckSystemConfig.code(), requestBuilder.build()).getRows().stream()
            .map(CheckSystemConfig::fromOQSMap).collect(Collectors.toList());
        CheckSystemConfig standardSystemConfig = systemConfigs.stream()
            .filter(CheckSystemConfig::getIsStandard)
            .findFirst()
            .orElse(new CheckSystemConfig());
        CheckSystemConfig savedSystemConfig = systemConfigs.stream()
            .filter(config -> isStandard.equals(config.getIsStandard()))
            .filter(config -> isStandard || StringUtils.equals(config.getTenant(), systemConfig.getTenant()))
            .findFirst()
            .orElse(new CheckSystemConfig());
        // Update path: the matched row is overwritten with the full map of the incoming config.
        if (savedSystemConfig.getId() != null) {
            return entityService.updateById(EntityMeta.CheckSystemConfig.code(), savedSystemConfig.getId(),
                systemConfig.toOQSMap());
        } else if (Objects.equals(standardSystemConfig.getEnableExpression(),
            systemConfig.getEnableExpression())
            && Objects.equals(standardSystemConfig.getTypeExpression(),
            systemConfig.getTypeExpression())
            && Objects.equals(standardSystemConfig.getSettings(), systemConfig.getSettings())) {
            return 1;
        } else {
            systemConfig.setId(null);
            Long id = entityService.create(EntityMeta.CheckSystemConfig.code(), systemConfig.toOQSMap());
            return id != null ? 1 : 0;
        }
    }

    /**
     * Display texts are matched on category, code and key, and only the word is compared against
     * the standard row, so a tenant text with the same word as the standard one is not stored.
     * Every path except create and update returns 1.
     */
    @MainTenant
    @Override
    public Integer save(CheckDisplayText displayText) {
        Boolean isStandard = ValidatorUtil.isEmpty(displayText.getTenant());
        displayText.setIsStandard(isStandard);
        RequestBuilder requestBuilder = new RequestBuilder()
            .field(EntityMeta.CheckDisplayText.CATEGORY.code(), ConditionOp.eq, displayText.getCategory())
            .field(EntityMeta.CheckDisplayText.CODE.code(), ConditionOp.eq, displayText.getCode())
            .field(EntityMeta.CheckDisplayText.KEY.code(), ConditionOp.eq, displayText.getKey());
        List<CheckDisplayText> displayTexts = entityService.findByCondition(
                EntityMeta.CheckDisplayText.code(), requestBuilder.build()).getRows().stream()
            .map(CheckDisplayText::fromOQSMap).collect(Collectors.toList());
        CheckDisplayText standardDisplayText = displayTexts.stream()
            .filter(CheckDisplayText::getIsStandard)
            .findFirst()
            .orElse(new CheckDisplayText());
        CheckDisplayText savedDisplayText = displayTexts.stream()
            .filter(config -> isStandard.equals(config.getIsStandard()))
            .filter(config -> isStandard || StringUtils.equals(config.getTenant(), displayText.getTenant()))
            .findFirst()
            .orElse(new CheckDisplayText());
        if (savedDisplayText.getId() != null) {
            return entityService.updateById(EntityMeta.CheckDisplayText.code(), savedDisplayText.getId(),
                displayText.toOQSMap());
        } else if (!Objects.equals(standardDisplayText.getWord(), displayText.getWord())) {
            // Reached only when no matching row exists and the word differs from the standard
            // word, including when there is no standard row and the word is not null.
            displayText.setId(null);
            Long id = entityService.create(EntityMeta.CheckDisplayText.code(), displayText.toOQSMap());
            return id != null ? 1 : 0;
        }
        return 1;
    }

    /**
     * Spring injects the wrapper through this constructor, the only one the class has.
     */
    public CheckConfigServiceImpl(PlainEntityServiceWrapper entityService) {
        this.entityService = entityService;
    }
}
