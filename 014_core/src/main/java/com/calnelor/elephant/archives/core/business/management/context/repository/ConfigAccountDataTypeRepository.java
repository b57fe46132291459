/*
 * Looks up account data type configuration rows and picks the one that applies to a tenant,
 * custody form, business type and archive object type. All rows are loaded with one request and
 * cached. The tenant, custody and type filters then run in memory on that list, and several
 * lookups are cached under the same cache name, with null results left uncached. Calls from one
 * cached method to another go through the Spring bean from SpringContextUtils rather than this, so
 * the caching proxy sees them. The overload taking a property map narrows candidates by each row's
 * concrete object property JSON and requires exactly one winner.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.ConfigAccountDataType;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Positive;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
public class ConfigAccountDataTypeRepository {
    private static final Logger log = LoggerFactory.getLogger(ConfigAccountDataTypeRepository.class);
    private final EntityServiceWrapper entityServiceWrapper;

    @Cacheable(value = "config_account_data_type", unless = "#result == null ")
    public List<ConfigAccountDataType> findAllTypes() {
        // A page size of 10000 is requested so the full configuration set is asked for in one
        // page.
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder().pageSize(10000).build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.CONFIG_ACCOUNT_DATA_TYPE, conditionQueryRequest, ConfigAccountDataType::fromOQSMap);
    }
    @Cacheable(value = "config_account_data_type", unless = "#result == null ")
    public List<ConfigAccountDataType> findDataTypeByTenant(long tenantId) {
        // Fetched through the bean so the cached findAllTypes result is reused instead of querying
        // again.
        List<ConfigAccountDataType> allTypes = SpringContextUtils.getBean(ConfigAccountDataTypeRepository.class).findAllTypes();
        // Tenant ids are compared as strings, and only rows whose enable flag equals the code of
        // UniteYesNo._1 are kept.
        List<ConfigAccountDataType> list = allTypes.stream().filter(dataType -> StringUtils.equals(dataType.getTenant().toString(), String.valueOf(tenantId)))
                .filter(dataType -> StringUtils.equals(dataType.getEnable(), UniteYesNo._1.getCode()))
                .collect(Collectors.toList());
        // 租户没有配置时使用默认配置
        if (CollectionUtils.isEmpty(list)) {
            // When the tenant has no enabled rows, the enabled rows flagged as default are used
            // instead. If none of those exist either, an empty list is returned and, since it is
            // not null, cached.
            list = allTypes.stream().filter(dataType -> StringUtils.equals(dataType.getIsDefault(), UniteYesNo._1.getCode()))
                    .filter(dataType -> StringUtils.equals(dataType.getEnable(), UniteYesNo._1.getCode())).collect(Collectors.toList());
        }
        return list;
    }
    @Cacheable(value = "config_account_data_type", unless = "#result == null ")
    public ConfigAccountDataType getAccountDataById(long id) {
        return entityServiceWrapper.findOne(EntityEnum.CONFIG_ACCOUNT_DATA_TYPE, id, ConfigAccountDataType::fromOQSMap);
    }

    public List<ConfigAccountDataType> queryByBusinessAndCustody(long tenantId, String custodyFormType, String businessType, ArchivesType dataObjectType) {
        // Goes through the bean so the per-tenant cached list is used. All three filters must
        // match, so a row with a different business type is excluded even when custody and object
        // type agree.
        List<ConfigAccountDataType> list = SpringContextUtils.getBean(ConfigAccountDataTypeRepository.class).findDataTypeByTenant(tenantId);
        return list.stream().filter(dataType -> StringUtils.equals(dataType.getCustodyFormType(), custodyFormType))
                .filter(dataType -> StringUtils.equals(dataType.getBusinessType(), businessType))
                .filter(dataType -> StringUtils.equals(dataType.getDataObjectType(), dataObjectType.getCode())).collect(Collectors.toList());
    }

    @Cacheable(value = "config_account_data_type", unless = "#result == null ")
    public List<Map<String, Object>> findConfigAccountDataType(@Positive long tenantId, ArchivesTypeEnum archivesTypeEnum,
                                       @NotBlank String custodyFormType, @NotBlank String businessType) {
        List<ConfigAccountDataType> list = queryByBusinessAndCustody(
                tenantId, custodyFormType, businessType, archivesTypeEnum.getArchivesType());
        // On top of the three filters, keeps only rows whose concrete object type equals the
        // archive type's entity value, then turns them back into OQS maps for the property
        // matching in the other overload.
        return list.stream().filter(type -> StringUtils.equals(type.getConcreteObjectType(), archivesTypeEnum.getEntityEnum().getValue()))
                .map(ConfigAccountDataType::toOQSMap).collect(Collectors.toList());
    }

    public ConfigAccountDataType findConfigAccountDataType(ArchivesTypeEnum archivesTypeEnum, Map<String, Object> properties) {
        String tenantId = MapUtils.getString(properties, EntityMeta.ConfigAccountDataType.TENANT_ID.code());
        String custodyFromType = MapUtils.getString(properties, EntityMeta.ConfigAccountDataType.CUSTODY_FORM_TYPE.code());
        String businessType = MapUtils.getString(properties, EntityMeta.ConfigAccountDataType.BUSINESS_TYPE.code());
        // Tenant, custody form and business type must be non-blank before the query. The tenant is
        // then read again as a Long for the lookup.
        ValidateUtils.checkNotBlank(tenantId, "租户id为空!");
        ValidateUtils.checkNotBlank(custodyFromType, "保管形式为空!");
        ValidateUtils.checkNotBlank(businessType, "业务类型为空");
        List<Map<String, Object>> all = findConfigAccountDataType(MapUtils.getLong(properties, EntityMeta.ConfigAccountDataType.TENANT_ID.code()),
                archivesTypeEnum, MapUtils.getString(properties, EntityMeta.ConfigAccountDataType.CUSTODY_FORM_TYPE.code()),
                MapUtils.getString(properties, EntityMeta.ConfigAccountDataType.BUSINESS_TYPE.code()));

        // The suffix is built once and appended to every ambiguous or not-found error message.
        StringBuilder builder = new StringBuilder();
        builder.append(",租户id:").append(tenantId).append("保管形式:").append(custodyFromType)
                .append("业务类型:").append(businessType).append("对象类型:").append(archivesTypeEnum.getEntityEnum().getValue());

        // With several candidates, rows with non-empty property JSON are checked first, and each
        // of their entries must match the given properties. For example, with A {"a":"1"}, B
        // {"a":"2"} and C without properties, a=1 returns A, while a=3 matches neither and falls
        // back to C.
        if (all.size() > 1) {
            List<ConfigAccountDataType> accountDataTypes = all.stream().filter(map -> MapUtils.isNotEmpty(
                    JsonUtils.toMap(MapUtils.getString(map, EntityMeta.ConfigAccountDataType.CONCRETE_OBJECT_PROPERTY.code()), String.class, Object.class)))
                    .filter(map -> checkProperties(JsonUtils.toMap(MapUtils.getString(map, EntityMeta.ConfigAccountDataType.CONCRETE_OBJECT_PROPERTY.code()),
                            String.class, Object.class), properties))
                    .map(ConfigAccountDataType::fromOQSMap).collect(Collectors.toList());
            // Two rows whose properties both match are ambiguous and throw.
            if (accountDataTypes.size() > 1) {
                log.error("查找的资料类型有多条，{},{}", archivesTypeEnum, properties);
                throw new BusinessException("查找的资料类型有多条" + builder.toString());
            } else if (accountDataTypes.size() == 1) {
                return accountDataTypes.get(0);
            } else {
                // No property row matched, so a single row without properties serves as the
                // fallback. Two such rows are ambiguous, and none falls through to the not-found
                // error.
                List<ConfigAccountDataType> noConcreteProperties = all.stream().filter(map -> MapUtils.isEmpty(
                        JsonUtils.toMap(MapUtils.getString(map, EntityMeta.ConfigAccountDataType.CONCRETE_OBJECT_PROPERTY.code()), String.class, Object.class)))
                        .map(ConfigAccountDataType::fromOQSMap).collect(Collectors.toList());
                if (noConcreteProperties.size() > 1) {
                    log.error("noConcreteProperties查找的资料类型有多条，{},{}", archivesTypeEnum, properties);
                    throw new BusinessException("查找的资料类型有多条" + builder.toString());
                } else if (noConcreteProperties.size() == 1) {
                    return noConcreteProperties.get(0);
                }
            }
        } else if (all.size() == 1) {
            // A single candidate is returned without checking its concrete object properties.
            return ConfigAccountDataType.fromOQSMap(all.get(0));
        }
        // Reached with no candidates, or with several of which none matched and none lacked
        // properties.
        log.error("查找的资料类型没有找到，{},{}", archivesTypeEnum, properties);
        throw new BusinessException("查找的资料类型没有找到" + builder.toString());
    }

    /**
     * A match needs every expected entry to equal the property value; a null
     * expected value throws.
     */
    private boolean checkProperties(Map<String, Object> expectation, Map<String, Object> properties) {
        return expectation.entrySet().stream()
                .allMatch(entry -> StringUtils.equals(entry.getValue().toString(), MapUtils.getString(properties, entry.getKey())));
    }

    public ConfigAccountDataTypeRepository(EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
