/*
 * Builds one JSON object of bill entity codes from the organisation extension settings of the
 * current user. It asks OrgUtils for the user's organisations with their extensions. In each
 * organisation it looks for an active extension keyed "billEntityCode" and merges that extension's
 * JSON value into the result. Organisations are merged in list order, so a later organisation
 * overwrites earlier keys: {"x":"1"} then {"x":"2"} gives {"x":"2"}.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取组织扩展字段
 */
@Service
public class CompareGetOrgExtensionsProcess extends AbstractProcess<BaseRequest, JSONObject> {

    @Autowired
    private OrgUtils orgUtils;

    @Override
    protected CommonResponse<JSONObject> process(BaseRequest request) throws RuntimeException {
        // The user is not null-checked, and its tenant id and user id are used directly.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        Map<String, String> params = new HashMap<>();
        params.put("tenantId", authorizedUser.getTenantId().toString());
        params.put("userId", authorizedUser.getId().toString());
        // Asks for the extension data to be included with each organisation.
        params.put("withExtendParams", "extensions");
        JSONArray array = orgUtils.getOrgs(authorizedUser.getTenantId(), params);
        JSONObject result = new JSONObject();
        for (int i = 0; i < array.size(); i++) {
            JSONObject org = array.getJSONObject(i);
            JSONArray extensions = org.getJSONArray("extensions");
            // Organisations with no extensions are skipped.
            if (ValidatorUtil.isEmpty(extensions)) {
                continue;
            }
            for (int j = 0; j < extensions.size(); j++) {
                JSONObject extension = extensions.getJSONObject(j);
                // Only status 1 counts, and the key must match exactly.
                if (1 == extension.getIntValue("status") && "billEntityCode".equals(extension.getString("extensionKey"))) {
                    try {
                        JSONObject billEntityCode = JSON.parseObject(extension.getString("extensionValue"));
                        result.putAll(billEntityCode);
                        // Stops at the first value that parses in this organisation, so other
                        // billEntityCode entries in the same organisation are ignored.
                        break;
                    } catch (Exception e) {
                        // A value that fails to parse is logged, and the loop moves on to the next
                        // extension in the same organisation.
                        logger.error("组织扩展字段【billEntityCode】配置异常: " + extension.getString("extensionValue"), e);
                    }
                }
            }
        }
        // Succeeds even when nothing matched, and then returns an empty object.
        return CommonResponse.ok("成功", result);
    }
}
