/*
 * Supplies lists of data rule nodes: all rules keyed by a Long id, the current user's rules for
 * one tenant, or the current user's rules for several role ids.
 */
package com.calnelor.ultraman.datarule.core.provider;

import com.calnelor.ultraman.datarule.domain.dto.RuleNodeDTO;

import java.util.List;
import java.util.Map;

/**
 * 数据rule提供者.
 */
public interface IDataRuleProvider {

    Map<Long, List<RuleNodeDTO>> getRules();

    /**
     * 获取数据权限根据tenantId.
     */
    List<RuleNodeDTO> currentUserDataRules(Long tenantId);

    /**
     * 获取当前用户角色和组织的数据权限规则
     */
    Map<Long, List<RuleNodeDTO>> currentUserDataRules(List<Long> roleIdList);
}
