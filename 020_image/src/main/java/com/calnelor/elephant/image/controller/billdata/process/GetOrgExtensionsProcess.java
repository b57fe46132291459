/*
 * Gathers the billEntityCode mappings configured in the extensions of the organisations returned
 * for the current user and merges them into one JSON object. Each organisation contributes at most
 * one successfully parsed, enabled entry. An empty organisation list yields an empty object.
 */
package com.calnelor.elephant.image.controller.billdata.process;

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
        //根据当前用户tenantId 及userId获取组织信息，合并各组织extensions中有效的billEntityCode配置并返回
        params.put("tenantId", authorizedUser.getTenantId().toString());
        params.put("userId", authorizedUser.getId().toString());
        // Asks the organisation lookup to include each organisation's extensions, which the loop
        // below reads.
        params.put("withExtendParams", "extensions");
        JSONArray array = orgUtils.getOrgs(authorizedUser.getTenantId(), params);
        JSONObject result = new JSONObject();
        // Organisations are merged in list order, so when two of them map the same key, the later
        // one wins.
        for (int i = 0; i < array.size(); i++) {
            JSONObject org = array.getJSONObject(i);
            JSONArray extensions = org.getJSONArray("extensions");
            if (ValidatorUtil.isEmpty(extensions)) {
                continue;
            }

            for (int j = 0; j < extensions.size(); j++) {
                JSONObject extension = extensions.getJSONObject(j);

                // Only entries with status 1 and key billEntityCode count; an extensionValue such
                // as {"a":"b"} adds the key a with value b.
                if (1 == extension.getIntValue("status") && "billEntityCode".equals(extension.getString("extensionKey"))) {
                    try {
                        JSONObject billEntityCode = JSON.parseObject(extension.getString("extensionValue"));
                        result.putAll(billEntityCode);
                        // The break ends the search in this organisation after the first
                        // successful parse; a parse failure is logged and the loop goes on to the
                        // next extension.
                        break;
                    } catch (Exception e) {
                        logger.error("组织扩展字段【billEntityCode】配置异常: " + extension.getString("extensionValue"), e);
                    }
                }
            }
        }

        return CommonResponse.ok("成功", result);
    }
}
