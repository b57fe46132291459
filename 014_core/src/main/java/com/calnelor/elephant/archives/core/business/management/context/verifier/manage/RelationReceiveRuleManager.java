/*
 * Handles reception of relation data. Only rule configs of rule type 2 are kept, and the type id
 * comes from the main data's archive_type_id. Processing hands the data's relation DTO to
 * RelationAppService.receiveRelationWithoutLock. The returned Relation list has the same type as
 * the process result that the relation rules in this package read through getProcessResult.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.manage;

import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.business.management.context.service.RelationAppService;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.RelationReceiveData;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephantarchives.dict.RuleType;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

/**
 * 关系资料接收
 */
@Service
public class RelationReceiveRuleManager extends AbstractRuleManager<List<Relation>, RelationReceiveData> {

    @Override
    public List<ValudationRuleConfig> filterRuleConfig(List<ValudationRuleConfig> configList) {
        // An empty list is returned unchanged, and a null list stays null.
        if(CollectionUtils.isEmpty(configList)){
            return configList;
        }
        return configList.stream()
                .filter(config-> RuleType._2.getCode().equals(config.getRuleType()))
                .collect(Collectors.toList());
    }

    @Override
    public Long getTypeId(RelationReceiveData archiveMap) {
        // This key differs from the account manager's account_data_type_id; the result is null
        // when the key is absent or not numeric.
        return MapUtils.getLong(archiveMap.getMainData(),"archive_type_id");
    }

    @Override
    public List<Relation> process(RelationReceiveData archiveMap) {
        // The service is looked up in the Spring context on each call, and its result is returned
        // unchanged.
        return SpringContextUtils.getBean(RelationAppService.class)
                .receiveRelationWithoutLock(archiveMap.getArchivesRelationDto());
    }
}
