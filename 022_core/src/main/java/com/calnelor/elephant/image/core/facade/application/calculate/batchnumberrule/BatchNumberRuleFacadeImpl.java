/*
 * Manages batch number rules and their serial numbers. Rule records go to the rule service, and
 * insert and update first add status and usage flags to the caller's map. Serial numbers go to the
 * sequence service under a key made by joining tenant id, rule code and prefix. The current,
 * forced and next number methods must therefore build the same key to act on one counter.
 */
package com.calnelor.elephant.image.core.facade.application.calculate.batchnumberrule;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.batchnumberrule.service.BatchNumberRuleService;
import com.calnelor.elephant.image.core.business.application.config.common.service.SequenceService;
import com.calnelor.elephant.image.core.repository.model.BatchNumberRuleEntity;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.UseStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BatchNumberRuleFacadeImpl implements BatchNumberRuleFacade {

    private static final Logger log = LoggerFactory.getLogger(BatchNumberRuleFacadeImpl.class);

    private final BatchNumberRuleService batchNumberRuleService;

    private final SequenceService sequenceService;

    @Override
    public Long insertBatchNumberRule(Map<String, Object> entityMap) {
        // New rules are stored with the _1 use status and USED set to the _0 value. These entries
        // are written into the caller's map, which therefore changes.
        entityMap.put(EntityMeta.BatchNumberRule.STATUS.code(), UseStatus._1.getCode());
        entityMap.put(EntityMeta.BatchNumberRule.USED.code(), YesNo._0.getCode());
        return batchNumberRuleService.insertBatchNumberRule(entityMap);
    }

    @Override
    public Boolean updateById(Long ruleId, Map<String, Object> entityMap) {
        // Every update marks the rule USED with the _1 value, overwriting any value the caller put
        // in the map.
        entityMap.put(EntityMeta.BatchNumberRule.USED.code(), YesNo._1.getCode());
        return batchNumberRuleService.updateById(ruleId, entityMap);
    }

    @Override
    public BatchNumberRuleEntity selectByName(String ruleName, Long tenant) {
        return batchNumberRuleService.selectByName(ruleName, tenant);
    }

    @Override
    public List<String> likeByCode(String ruleCode) {
        List<BatchNumberRuleEntity> batchNumberRuleEntityList = batchNumberRuleService.likeByCode(ruleCode);
        // A null or empty result yields a new, mutable empty list.
        if (ValidatorUtil.isEmpty(batchNumberRuleEntityList)) {
            return new ArrayList<>();
        }
        // Only the codes are returned, in the service's order, with duplicates kept.
        return batchNumberRuleEntityList.stream().map(BatchNumberRuleEntity::getRuleCode).collect(Collectors.toList());
    }

    @Override
    public BatchNumberRuleEntity selectByCode(String ruleCode, Long tenant) {
        return batchNumberRuleService.selectByCode(ruleCode, tenant);
    }

    @Override
    public Boolean enable(Long ruleId) {
        return batchNumberRuleService.enable(ruleId);
    }

    @Override
    public Boolean disable(Long ruleId) {
        return batchNumberRuleService.disable(ruleId);
    }


    /**
     * 查询当前流水号
     *
     * @param tenantId  tenantId
     * @param ruleCode  ruleCode
     * @param rulePre   rulePre
     * @return String
     */
    @Override
    public String selectCurrentSerialNumber(String tenantId, String ruleCode, String rulePre) {
        // The parts are joined with no separator: tenant 12, code R and prefix A give key 12RA,
        // and a null part enters as the text null.
        String key = tenantId + ruleCode + rulePre;
        return String.valueOf(sequenceService.get(key));
    }

    /**
     * 手工提交流水号
     *
     * @param tenantId  tenantId
     * @param ruleCode  ruleCode
     * @param rulePre   rulePre
     * @param serialNumber  serialNumber
     * @return 是否成功
     */
    @Override
    public Boolean submitSerialNumberForce(String tenantId, String ruleCode, String rulePre, Long serialNumber) {
        String key = tenantId + ruleCode + rulePre;
        // The key is read through get before set is called; only the result of set is returned.
        sequenceService.get(key);
        return sequenceService.set(key, serialNumber);
    }

    /**
     * 查询下一个流水号
     *
     * @param tenantId  tenantId
     * @param ruleCode  ruleCode
     * @param rulePre   rulePre
     * @return String
     */
    @Override
    public String selectNextSerialNumber(String tenantId, String ruleCode, String rulePre) {
        String key = tenantId + ruleCode + rulePre;
        // Unlike selectCurrentSerialNumber, this goes through getNextSeq, so the number comes from
        // the sequence service's next-value call for the same key.
        return String.valueOf(sequenceService.getNextSeq(key));
    }

    public BatchNumberRuleFacadeImpl(BatchNumberRuleService batchNumberRuleService, SequenceService sequenceService) {
        this.batchNumberRuleService = batchNumberRuleService;
        this.sequenceService = sequenceService;
    }
}
