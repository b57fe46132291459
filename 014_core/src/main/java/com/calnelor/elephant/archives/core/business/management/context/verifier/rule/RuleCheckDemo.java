/*
 * Rule for account reception whose result depends only on its flag parameter. checkParam requires
 * flag to be "0" or "1", and process reports a hit only for "0". Reject-strategy configs run in
 * the pre position and all others run after.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.rule;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.AccountReceiveData;
import com.calnelor.elephantarchives.dict.RuleStrategy;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class RuleCheckDemo extends AbstractRuleProcess<Object, AccountReceiveData> {

    private static final String FLAG = "flag";

    @Override
    public void checkParam(ValudationRuleConfig config, JSONObject jsonObject) {
        List<String> errors = new ArrayList<>();
        // A missing key and a bad value are recorded separately, then reported together by
        // assembleException.
        if(!jsonObject.containsKey(FLAG)){
            errors.add("参数缺失:"+FLAG);
        }else{
            String value = jsonObject.getString(FLAG);
            // The value is compared as text, so a numeric 1 in the JSON passes, because getString
            // turns it into "1".
            if(!StringUtils.equalsAny(value,"0","1")){
                errors.add("flag参数格式不正确:"+value);
            }
        }
        assembleException(errors,config);
    }

    @Override
    public Integer getOrder() {
        return 100;
    }

    @Override
    public String getPosition(ValudationRuleConfig config) {
        // For example, a reject config gives "pre" and an exception-strategy config gives "after".
        if(RuleStrategy.REJECT.getCode().equals(config.getStrategy())){
            return "pre";
        }
        return "after";
    }

    @Override
    public boolean process(AccountReceiveData request, JSONObject param) {
        String value = param.getString(FLAG);
        // A value of "1" returns false, a miss, which under a non-reject strategy cancels an
        // existing mark.
        if("0".equals(value)){
            return true;
        }
        return false;
    }
}
