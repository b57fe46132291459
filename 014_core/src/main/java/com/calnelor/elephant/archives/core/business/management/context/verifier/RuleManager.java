/*
 * Declares a manager that picks the rule configs that apply and runs the rules over data R,
 * returning a result of type T.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier;

import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.List;

public interface RuleManager<T,R extends BaseRuleData<T>> {

    /**
     * Takes the full config list and returns only the configs this manager uses.
     */
    List<ValudationRuleConfig> filterRuleConfig(List<ValudationRuleConfig> allConfig);

    Long getTypeId(R data);

    /**
     * 规则execute
     * @param data
     */
    T ruleExecute(R data);

}
