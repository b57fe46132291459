/*
 * Asks OrgUtils for the current user's extra info in the tenant and reads result.currentOrgs from
 * it. An empty array is returned whenever the info, its result object or the array is missing.
 */
package com.calnelor.elephant.image.controller.common.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** 用户部门: the organisations the current user belongs to, as the org centre lists them. */
@Service
public class GetUserDepartmentProcess extends AbstractProcess<BaseRequest, JSONArray> {

    @Autowired
    private OrgUtils orgUtils;

    @Override
    protected CommonResponse<JSONArray> process(BaseRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        JSONObject info = orgUtils.getUsersExtraInfo(user.getTenantId(), user.getId(), 1);
        JSONObject result = info == null ? null : info.getJSONObject("result");
        JSONArray orgs = result == null ? null : result.getJSONArray("currentOrgs");
        // The response is always ok, and callers get an empty array rather than null when no
        // organisations are found.
        return CommonResponse.ok("成功", orgs == null ? new JSONArray() : orgs);
    }
}
