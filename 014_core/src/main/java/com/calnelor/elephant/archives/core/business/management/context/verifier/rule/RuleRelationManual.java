/*
 * Pre-position rule that fires when the main data's "business_type" equals BusinessType._3's code.
 * It takes no parameters, so checkParam accepts any configuration.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.rule;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.RelationReceiveData;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.List;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

/**
 * 手动归集拦截
 */
@Service
public class RuleRelationManual extends AbstractRuleProcess<List<Relation>, RelationReceiveData> {

    @Override
    public void checkParam(ValudationRuleConfig config, JSONObject jsonObject) {
    }

    @Override
    public Integer getOrder() {
        return 100;
    }

    @Override
    public String getPosition(ValudationRuleConfig config) {
        return "pre";
    }

    @Override
    public boolean process(RelationReceiveData data,
        JSONObject param) {
        // MapUtils.getString returns null when the key is missing or the map is null, and the
        // equals check below then returns false instead of throwing.
        String businessType = MapUtils.getString(data.getMainData(), "business_type");

        return BusinessType._3.getCode().equals(businessType);
    }
}
