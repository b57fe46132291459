/*
 * Relation rule that reports a hit when any entity in the reception result already has an
 * exception mark from a type-1 rule. Type 1 is the rule type that AccountReceiveRuleManager keeps.
 * For each relation it loads the stored marks by the entity's id and counts those whose strategy
 * type is EXCEPTION. It stops at the first entity that has such a mark. In this way, marks written
 * by AbstractRuleProcess for account rules decide the outcome of this relation rule.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.rule;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveExceptionInfoRepository;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.RelationReceiveData;
import com.calnelor.elephantarchives.dict.RuleStrategy;
import com.calnelor.elephantarchives.dict.RuleType;
import com.calnelor.elephantarchives.entity.ArchiveExceptionInfo;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.List;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

@Service
public class RuleCheckRelationOverall extends AbstractRuleProcess<List<Relation>, RelationReceiveData> {

    /**
     * The repository is this class's own constructor-injected reference, because the parent's
     * repository field is private.
     */
    private final ArchiveExceptionInfoRepository archiveExceptionInfoRepository;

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
        // Relations are checked in list order, and an empty list gives false.
        for (Relation relation : list) {
            Long id = MapUtils.getLong(relation.getEntity(), "id");
            // Only the rule type and strategy are checked here; any other filtering of the marks,
            // such as of cancelled ones, depends on what listByEntityId returns.
            int count = (int) archiveExceptionInfoRepository.listByEntityId(id)
                    .stream().filter(exception -> RuleType._1.getCode().equals(exception.getRuleType()))
                    .filter(exception -> RuleStrategy.EXCEPTION.getCode().equals(exception.getType()))
                    .count();
            // The method returns at the first entity with a matching mark. For example, with
            // relations A having none and B having two, the result is true once B is checked.
            if(count > 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Spring supplies the repository through this constructor.
     */
    public RuleCheckRelationOverall(ArchiveExceptionInfoRepository archiveExceptionInfoRepository) {
        this.archiveExceptionInfoRepository = archiveExceptionInfoRepository;
    }
}
