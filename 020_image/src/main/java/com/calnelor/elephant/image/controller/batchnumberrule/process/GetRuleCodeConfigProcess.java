/*
 * Serves parts of one per-tenant JSON dictionary entry, the batch-number rule configuration, to
 * the controller's configuration endpoints. getAllConfig resolves the current user's tenant, loads
 * the dictionary string through ConfigService and parses it. Each public method then picks the
 * top-level "code" or "enums" array, or an entry under the "enumDetails" object. Any failure on
 * the way, including a missing user, malformed JSON or a missing "enumDetails" object, reaches the
 * caller as the same ValidationException carrying the rule-dictionary error message.
 */
package com.calnelor.elephant.image.controller.batchnumberrule.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetRuleCodeConfigProcess{

    private static final Logger log = LoggerFactory.getLogger(GetRuleCodeConfigProcess.class);

    @Autowired
    private ConfigService configService;

    private JSONObject getAllConfig() {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        JSONObject configJsonObject;
        try {
            String configJson = configService.selectDict(authorizedUser.getTenantId(), DictEnum.BATCH_NUMBER_RULE_CONFIG.getCode());

            configJsonObject = JSONObject.parseObject(configJson);
        } catch (ValidationException e) {
            throw new ValidationException("规则字典配置异常");
        }

        return configJsonObject;
    }

    public CommonResponse<JSONArray> getRuleCodeConfig() {

        JSONObject configJsonObject;
        try {
            configJsonObject = getAllConfig();

            JSONArray ruleCodeConfig = configJsonObject.getJSONArray("code");

            return CommonResponse.ok("成功",ruleCodeConfig);

        } catch (Exception e) {
            throw new ValidationException("规则字典配置异常");
        }
    }

    public CommonResponse<JSONArray> getEnumsConfig() {
        JSONObject configJsonObject;
        try {
            configJsonObject = getAllConfig();

            JSONArray enumsConfig = configJsonObject.getJSONArray("enums");

            return CommonResponse.ok("成功", enumsConfig);

        } catch (Exception e) {
            throw new ValidationException("规则字典配置异常");
        }

    }

    public CommonResponse<JSONArray> getEnumDetailsConfig(String enumValue) {
        JSONObject configJsonObject;
        try {
            configJsonObject = getAllConfig();

            // With no "enumDetails" object, getJSONObject returns null and the chained call
            // throws, which the catch turns into the generic error. An unknown key just yields
            // null data.
            JSONArray enumDetailsConfig = configJsonObject.getJSONObject("enumDetails").getJSONArray(enumValue);

            return CommonResponse.ok("成功", enumDetailsConfig);

        } catch (Exception e) {
            throw new ValidationException("规则字典配置异常");
        }

    }

    public CommonResponse<Map<String, JSONArray>> getEnumDetailsConfig(String[] enumValues) {
        JSONObject configJsonObject;
        try {
            Map<String, JSONArray> map = new HashMap<>();
            for (String enumValue : enumValues){

                // The configuration is fetched and parsed again on every iteration, so N keys cost
                // N selectDict calls. A null array throws and becomes the generic error.
                configJsonObject = getAllConfig();

                JSONArray enumDetailsConfig = configJsonObject.getJSONObject("enumDetails").getJSONArray(enumValue);

                // A duplicate key overwrites the same map entry with the same array.
                map.put(enumValue, enumDetailsConfig);
            }

            return CommonResponse.ok("成功", map);

        } catch (Exception e) {
            throw new ValidationException("规则字典配置异常");
        }

    }
}
