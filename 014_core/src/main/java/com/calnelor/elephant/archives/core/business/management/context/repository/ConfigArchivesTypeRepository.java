/*
 * Loads archive type configuration from the entity service for one tenant, and falls back to the
 * system default rows when the tenant has none. findAllArchivesTypeConfigDtos builds that list.
 * findArchivesTypeByTypeNo picks the first entry whose business type, custody form and data object
 * type all match. findAllArchivesTypeByTypeNo turns a missing match into a BusinessException. The
 * three lookups share the "config_system_info" cache, and none of them stores a null result.
 * findOneArchiveByTypeId reads one raw row by id and bypasses all of this.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.UniteIsEnable;
import com.calnelor.elephantarchives.entity.ConfigArchivesType;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
@Slf4j
public class ConfigArchivesTypeRepository {

    private final EntityServiceWrapper entityServiceWrapper;


    /**
     * 获取租户启用的档案类型，租户未配置时取系统预设
     * @return List<ConfigArchivesType>
     */
    @Cacheable(value = "config_system_info", unless = "#result == null ")
    public List<ConfigArchivesType> findAllArchivesTypeConfigDtos(long tenantId) {
        // The tenant query keeps only rows of this tenant whose enable field equals the
        // UniteIsEnable._1 code.
        ConditionQueryRequest  request = new RequestBuilder()
                .field("tenant", ConditionOp.eq, tenantId)
                .field("enable", ConditionOp.eq, UniteIsEnable._1.getCode())
                .build();
        List<ConfigArchivesType> either = entityServiceWrapper.findAllByCondition(EntityEnum.CONFIG_ARCHIVES_TYPE, request, ConfigArchivesType::fromOQSMap);
        // CollectionUtils.isEmpty is true for both null and an empty list, so either result
        // triggers the fallback query.
        if(CollectionUtils.isEmpty(either)){
            //未查询到当前租户配置
            //读取系统预设值
            request =   new RequestBuilder()
                    .field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                    .field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                    .build();
           // The fallback result is returned as it is, even when empty. Since only null results
           // are skipped by the cache, an empty list can be cached for this tenant.
           either = entityServiceWrapper.findAllByCondition(EntityEnum.CONFIG_ARCHIVES_TYPE, request, ConfigArchivesType::fromOQSMap);
        }
        return either;
    }

    /**
     * 依据
     * 业务类型
     * 保管形式
     * 资料类型
     * 查询对应档案类型，未匹配时抛出异常
     */

    @Cacheable(value = "config_system_info", unless = "#result == null ")
    public ConfigArchivesType findAllArchivesTypeByTypeNo(long tenantId ,String businessType,
                                                          String custodyFormType, String accountDataObjectType ) {
        // The exception supplier runs only when no entry matches. Each code is turned into its
        // dictionary description for the message, so a maintainer sees readable type names rather
        // than raw codes.
        return findArchivesTypeByTypeNo(tenantId, businessType, custodyFormType, accountDataObjectType)
                .orElseThrow(() -> new BusinessException(String.format("依据 业务类型:%s , 保管形式:%s,资料类型:%s  匹配档案类型失败,请维护对应档案类型!",
                        BusinessType.fromCode(businessType).getDesc(),
                        CustodyFormType.fromCode(custodyFormType).getDesc(),
                        ArchivesType.fromCode(accountDataObjectType).getDesc())));
    }

    /**
     *  依据业务类型、保管形式、资料类型匹配档案类型
     */
    @Cacheable(value = "config_system_info", unless = "#result == null ")
    public Optional<ConfigArchivesType> findArchivesTypeByTypeNo(long tenantId , String businessType,
                                                                 String custodyFormType, String accountDataObjectType ) {
        // 经由代理调用以使用缓存
        List<ConfigArchivesType> list = SpringContextUtils.getBean(ConfigArchivesTypeRepository.class).findAllArchivesTypeConfigDtos(tenantId);
        // StringUtils.equals is null-safe, so a null argument matches only entries whose field is
        // also null. When several rows match, the first in list order wins, and the query sets no
        // sort to fix that order.
        return list.stream()
                .filter(type -> StringUtils.equals(type.getBusinessType(), businessType))
                .filter(type -> StringUtils.equals(type.getCustodyFormType(),custodyFormType))
                .filter(type -> StringUtils.equals(type.getDataObjectType(), accountDataObjectType))
                .findFirst();
    }

    /**
     * 获取配置档案类型
     */
    public Map<String,Object> findOneArchiveByTypeId(Long id) {
        // When the entity service finds nothing or fails, the caller gets an empty map and no
        // exception; Collections.emptyMap cannot be modified.
        return entityServiceWrapper.findOne(EntityEnum.CONFIG_ARCHIVES_TYPE, id).getOrElse(Collections::emptyMap);
    }

}
