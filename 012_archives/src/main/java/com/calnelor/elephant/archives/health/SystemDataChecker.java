/*
 * Checks configuration integrity: checkData first verifies that account data types are unique,
 * then has RuleLoadBean check the rule configuration. Uniqueness groups types by a key joined from
 * tenant, custody form type, business type, concrete object type and concrete object property. The
 * check fails with IllegalArgumentException on the first key that holds more than one type. The
 * import variant checks stored and incoming types together.
 */
package com.calnelor.elephant.archives.health;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.calnelor.elephant.archives.core.business.management.context.repository.ConfigAccountDataTypeRepository;
import com.calnelor.elephant.archives.core.business.management.context.verifier.RuleLoadBean;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephantarchives.entity.ConfigAccountDataType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemDataChecker {

    private final static Logger log = LoggerFactory.getLogger(SystemDataChecker.class);

    /**
     * Rule loader whose checkRuleConfig runs as the second step of checkData.
     */
    @Autowired
    private RuleLoadBean ruleLoadBean;


    /**
     * If the data type check throws, the rule configuration check never runs.
     */
    public void checkData() {
        checkAccountDataType();
        ruleLoadBean.checkRuleConfig();
    }

    /**
     * 档案资料类型唯一
     */
    public void checkAccountDataType() {
        // The repository is looked up from the Spring context on each call rather than injected.
        List<ConfigAccountDataType> all = SpringContextUtils.getBean(ConfigAccountDataTypeRepository.class).findAllTypes();
        checkAccountDataType(all);

    }

    private void checkAccountDataType(List<ConfigAccountDataType> all) {
        log.info("档案资料类型总共:{} 种", all.size());
        // Guava's Joiner without useForNull throws NullPointerException on a null part, so only
        // the property, defaulted to empty, may be null. For example, tenant t1, form A, business
        // B, object C and no property give the key "t1 A B C ".
        Map<String, List<ConfigAccountDataType>> collect = all.stream()
                .collect(Collectors.groupingBy(c -> Joiner.on(" ")
                        .join(c.getTenant(), c.getCustodyFormType(), c.getBusinessType(), c.getConcreteObjectType(), StringUtils.defaultString(c.getConcreteObjectProperty())))
                );
        // groupingBy never creates empty groups, so size 1 means the key is unique, and an empty
        // list passes. The message reports the offending key and its count.
        collect.forEach((key, value) -> Preconditions.checkArgument(CollectionUtils.size(value) == 1,
                "配置不合法，c.getTenant(), c.getCustodyFormType(), c.getBusinessType(), c.getConcreteObjectType()," +
                        "c.getConcreteObjectProperty()= %s ,size: %s", key, CollectionUtils.size(value)));
    }

    public void checkAccountDataTypeWhenImport(List<ConfigAccountDataType> importDatas) {
        List<ConfigAccountDataType> all = SpringContextUtils.getBean(ConfigAccountDataTypeRepository.class).findAllTypes();
        // Incoming rows are appended to the stored list before grouping. An import that repeats an
        // existing key fails, and so do two imported rows that share one key.
        all.addAll(importDatas);
        checkAccountDataType(all);
    }

}
