/*
 * Handles reception of account data. It keeps only rule configs of rule type 1 and takes the type
 * id for rule selection from the main data's account_data_type_id. It performs the reception by
 * saving through the ReceiveService bean. process returns null, so no result is passed on to rules
 * that run after it.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.manage;

import com.calnelor.elephant.archives.core.business.management.context.service.ReceiveService;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.AccountReceiveData;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephantarchives.dict.RuleType;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

/**
 * 对账资料接收规则管理
 */
@Service
public class AccountReceiveRuleManager extends AbstractRuleManager<Object, AccountReceiveData>{

    @Override
    public List<ValudationRuleConfig> filterRuleConfig(List<ValudationRuleConfig> configList) {
        // An empty list is returned unchanged, and a null list stays null for the caller.
        if(CollectionUtils.isEmpty(configList)){
            return configList;
        }
        return configList.stream()
                .filter(config-> RuleType._1.getCode().equals(config.getRuleType()))
                .collect(Collectors.toList());
    }

    @Override
    public Long getTypeId(AccountReceiveData archiveMap) {
        // MapUtils.getLong yields null when the key is absent or its value cannot be read as a
        // number.
        return MapUtils.getLong(archiveMap.getMainData(),"account_data_type_id");
    }

    @Override
    public Object process(AccountReceiveData archiveMap) {
        // The service is fetched from the Spring context on every call, not injected.
        SpringContextUtils.getBean(ReceiveService.class).saveAndUpdate(archiveMap);
        return null;
    }
}
