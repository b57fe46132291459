package com.calnelor.elephant.image.core.facade.application.calculate.batchnumberrule;

import com.calnelor.elephant.image.core.repository.model.BatchNumberRuleEntity;

import java.util.List;
import java.util.Map;

/**
 * Batch-number rules and their per-key serial number sequences.
 */
public interface BatchNumberRuleFacade {

    /**
     * 插入
     *
     * @param entityMap batchNumberRuleEntity实体转成Map<String, Object>
     * @return 返回id
     */
    Long insertBatchNumberRule(Map<String, Object> entityMap);

    /**
     * 更新
     *
     * @param ruleId    规则id
     * @param entityMap batchNumberRuleEntity实体转成Map<String, Object>
     * @return 是否成功
     */
    Boolean updateById(final Long ruleId, Map<String, Object> entityMap);

    /**
     * 根据名称查询
     *
     * @param ruleName 规则名称
     * @param tenant   租户id
     * @return 规则信息
     */
    BatchNumberRuleEntity selectByName(String ruleName, Long tenant);

    /**
     * 根据编码模糊查询
     *
     * @param ruleCode 规则code
     * @return 规则信息
     */
    List<String> likeByCode(final String ruleCode);

    /**
     * 根据编码查询
     *
     * @param ruleCode 规则code
     * @param tenant   租户id
     * @return 规则信息
     */
    BatchNumberRuleEntity selectByCode(String ruleCode, Long tenant);

    /**
     * 启用
     *
     * @param id id
     * @return 是否成功
     */
    Boolean enable(final Long id);

    /**
     * 停用
     *
     * @param id id
     * @return 是否成功
     */
    Boolean disable(final Long id);





    /**
     * 查询当前流水号
     *
     * @param tenantId  tenantId
     * @param ruleCode  ruleCode
     * @param rulePre   rulePre
     * @return String
     */
    String selectCurrentSerialNumber(String tenantId, String ruleCode, String rulePre);

    /**
     * 手工提交流水号
     *
     * @param tenantId  tenantId
     * @param ruleCode  ruleCode
     * @param rulePre   rulePre
     * @param serialNumber  serialNumber
     * @return 是否成功
     */
    Boolean submitSerialNumberForce(String tenantId, String ruleCode, String rulePre, Long serialNumber);

    /**
     * 查询下一个流水号
     *
     * @param tenantId  tenantId
     * @param ruleCode  ruleCode
     * @param rulePre   rulePre
     * @return String
     */
    String selectNextSerialNumber(String tenantId, String ruleCode, String rulePre);

}
