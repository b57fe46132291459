/*
 * Collects bill-entity code mappings from the current user's organizations into one JSON object.
 * It reads the tenant and user from UserInfoHolder and asks OrgUtils for that user's
 * organizations, including their extension parameters. It then scans each organization's
 * extensions for an active billEntityCode entry whose value parses as a JSON object, and merges
 * that object's keys into the response.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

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

@Service
public class GetOrgExtensionsProcess extends AbstractProcess<BaseRequest, JSONObject> {

    @Autowired
    private OrgUtils orgUtils;

    @Override
    protected CommonResponse<JSONObject> process(BaseRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        Map<String, String> params = new HashMap<>();
        params.put("tenantId", authorizedUser.getTenantId().toString());
        params.put("userId", authorizedUser.getId().toString());
        // Asks for the extensions array to be included on each organization, because the loop
        // below reads it.
        params.put("withExtendParams", "extensions");
        JSONArray array = orgUtils.getOrgs(authorizedUser.getTenantId(), params);
        JSONObject result = new JSONObject();
        for (int i = 0; i < array.size(); i++) {
            JSONObject org = array.getJSONObject(i);
            JSONArray extensions = org.getJSONArray("extensions");
            if (!ValidatorUtil.isEmpty(extensions)) {
                for (int j = 0; j < extensions.size(); j++) {
                    JSONObject extension = extensions.getJSONObject(j);
                    // Only an extension with status 1 and key billEntityCode counts; fastjson's
                    // getIntValue yields 0 when status is absent, so such entries are skipped.
                    if (1 == extension.getIntValue("status") && "billEntityCode".equals(extension.getString("extensionKey"))) {
                        try {
                            JSONObject billEntityCode = JSON.parseObject(extension.getString("extensionValue"));
                            // putAll lets a later organization overwrite keys from an earlier one:
                            // org A giving {"X":"1"} and then org B giving {"X":"2","Y":"3"}
                            // leaves {"X":"2","Y":"3"}.
                            result.putAll(billEntityCode);
                            // Leaves only this organization's extension list, so each organization
                            // contributes at most one parsed value.
                            break;
                        } catch (Exception e) {
                            // A value that fails to parse is logged, and the scan moves on to the
                            // next extension of the same organization.
                            logger.error("组织扩展字段【billEntityCode】配置异常: " + extension.getString("extensionValue"), e);
                        }
                    }
                }
            }
        }
        // With no organizations or no matching extensions the result is an empty object, still
        // returned as success.
        return CommonResponse.ok("成功", result);
    }
}
