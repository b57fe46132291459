/*
 * Returns the current tenant's special-invoice configuration, which is stored as a JSON array
 * string in the config dictionary. It requires a logged-in user, returns a failed response when no
 * entry is found, and otherwise parses the array into a list of maps.
 */
package com.calnelor.elephant.image.controller.specialinvoice.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Service
public class GetSpecialInvoiceConfigProcess extends AbstractProcess<BaseRequest, Object> {

    private final ConfigDictionaryService configDictionaryService;

    @Override
    protected CommonResponse<Object> process(BaseRequest request) throws RuntimeException {

        IAuthorizedUser user = UserInfoHolder.get();
        if (null == user) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // The lookup key is the tenant id combined with the special-invoice dictionary code, so
        // each tenant has its own entry.
        String config = configDictionaryService.select(user.getTenantId(), DictEnum.SPECIAL_INVOICE_CONFIG.getCode());

        // A missing or empty entry gives a failed response, not an empty list, so callers need to
        // check the status.
        if (ValidatorUtil.isEmpty(config)) {
            return CommonResponse.failed("未获取到特殊行业发票配置");
        }

        // Each array element becomes an untyped Map, so field names and values pass through
        // exactly as stored, with no schema check.
        List<Map> configList = JSONObject.parseArray(config, Map.class);
        return CommonResponse.ok("成功", configList);
    }

    public GetSpecialInvoiceConfigProcess(ConfigDictionaryService configDictionaryService) {
        this.configDictionaryService = configDictionaryService;
    }
}
