/*
 * Test rule driven by a single "flag" parameter. checkParam requires flag to be present and equal
 * to "0" or "1", and passes any messages to assembleException together with the config. process
 * ignores the data and fires only when flag is "0".
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.rule;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.RelationReceiveData;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 按参数 flag 命中的测试规则
 */
@Service
public class RuleCheckRelationTest
    extends AbstractRuleProcess<List<Relation>, RelationReceiveData> {

    private static final String FLAG = "flag";

    @Override
    public void checkParam(ValudationRuleConfig config, JSONObject jsonObject) {
        // Collects at most one message: either the missing-key error or the bad-format error.
        List<String> errors = new ArrayList<>();
        if (!jsonObject.containsKey(FLAG)) {
            errors.add("参数缺失:flag");
        } else {
            String value = jsonObject.getString(FLAG);
            // equalsAny is null-safe, so a flag key mapped to JSON null gives a null value and is
            // reported as badly formatted rather than throwing.
            if (!StringUtils.equalsAny(value, "0", "1")) {
                errors.add("flag参数格式不正确:" + value);
            }
        }
        // Called even when the list is empty.
        assembleException(errors, config);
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
    public boolean process(RelationReceiveData data, JSONObject param
    ) {
        String value = param.getString(FLAG);

        // Calling equals on the literal keeps a missing or null flag from throwing; "1", null and
        // anything else return false.
        return "0".equals(value);
    }

}
