/*
 * Declares create, update, lookup, enable, disable and delete operations for batch number rules.
 * Rules are found by id, or by name or code within a tenant.
 */
package com.calnelor.elephant.image.core.business.application.calculate.batchnumberrule.service;

import com.calnelor.elephant.image.core.repository.model.BatchNumberRuleEntity;

import java.util.List;
import java.util.Map;

public interface BatchNumberRuleService {

    public Long insertBatchNumberRule(Map<String, Object> entityMap);

    public boolean updateById(Long id, Map<String, Object> entityMap);

    public BatchNumberRuleEntity selectByName(String ruleName, Long tenant);

    /**
     * Unlike selectByCode, likeByCode takes no tenant argument.
     */
    public List<BatchNumberRuleEntity> likeByCode(String ruleCode);

    public BatchNumberRuleEntity selectByCode(String ruleCode, Long tenant);

    boolean enable(Long id);

    boolean disable(Long id);

    Integer deleteById(Long id);

}
