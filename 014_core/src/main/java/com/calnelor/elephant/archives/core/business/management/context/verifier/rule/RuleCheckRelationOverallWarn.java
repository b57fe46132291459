/*
 * Flags a relation batch when any related entity already has recorded exceptions of rule type
 * RuleType._1 with the WARN strategy. process walks the relation list from
 * data.getProcessResult(), reads each entity's "id", and asks the repository for that entity's
 * exception records. It stops and returns true on the first entity with such a record. It runs in
 * the "after" position and takes no configuration parameters.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.rule;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveExceptionInfoRepository;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.RelationReceiveData;
import com.calnelor.elephantarchives.dict.RuleStrategy;
import com.calnelor.elephantarchives.dict.RuleType;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.List;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

/**
 * 关联数据中存在预警类异常时命中
 */
@Service
public class RuleCheckRelationOverallWarn
    extends AbstractRuleProcess<List<Relation>, RelationReceiveData> {

    /**
     * Queried once per relation until a match is found, so a batch of n relations can mean up to n
     * repository calls; set through the constructor.
     */
    private final ArchiveExceptionInfoRepository archiveExceptionInfoRepository;

    /**
     * This rule takes no parameters, so any configuration JSON is accepted and no errors are
     * raised.
     */
    @Override
    public void checkParam(ValudationRuleConfig config, JSONObject jsonObject) {
    }

    @Override
    public Integer getOrder() {
        return 100;
    }

    @Override
    public String getPosition(ValudationRuleConfig config) {
        return "after";
    }

    @Override
    public boolean process(RelationReceiveData data, JSONObject param) {
        List<Relation> list = data.getProcessResult();

        // An empty list skips the loop and returns false; the loop exits on the first hit, so
        // later relations are not queried.
        for (Relation relation : list) {
            // MapUtils.getLong yields null when the key is absent or cannot be converted, and that
            // null is passed on to listByEntityId.
            Long id = MapUtils.getLong(relation.getEntity(), "id");

            // Keeps only records whose rule type equals RuleType._1's code and whose type equals
            // RuleStrategy.WARN's code; only whether the count is above zero matters.
            int count = (int) archiveExceptionInfoRepository
                .listByEntityId(id)
                .stream().filter(o -> RuleType._1.getCode().equals(o.getRuleType()))
                .filter(o -> RuleStrategy.WARN.getCode().equals(o.getType()))
                .count();

            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    public RuleCheckRelationOverallWarn(ArchiveExceptionInfoRepository archiveExceptionInfoRepository) {
        this.archiveExceptionInfoRepository = archiveExceptionInfoRepository;
    }
}
