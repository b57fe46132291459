/*
 * Relation rule that reports a hit unless the reception result holds a voucher with a positive
 * archive type. It takes the first relation whose index entity type equals the voucher type's
 * value and reads archive_type_id from that relation's entity map. It reports a hit when that id
 * is missing or not positive. Having no voucher relation at all is also a hit. getPosition returns
 * after for every config.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.rule;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.RelationReceiveData;
import com.calnelor.elephant.archives.core.business.util.NumberUtils;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

@Service
public class RuleCheckRelationArchiveType extends AbstractRuleProcess<List<Relation>, RelationReceiveData> {

    /**
     * This rule takes no parameters, so every config passes.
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
        // Only the first voucher relation is examined; any later vouchers are ignored.
        Optional<Map<String, Object>> map = data.getProcessResult().stream()
                .filter(relation -> ArchivesTypeEnum.VOUCHER.getValue().toString().equals(relation.getIndex().getEntityType()))
                .map(Relation::getEntity).findFirst();
        if(map.isPresent()){
            Long archiveTypeId = MapUtils.getLong(map.get(), "archive_type_id");
            // For example, archive_type_id 5 is a miss, while 0, a negative value or an absent key
            // is a hit.
            return !NumberUtils.isPositive(archiveTypeId);
        }
        // An empty process result, or one with no voucher, counts as a hit.
        return true;
    }
}
