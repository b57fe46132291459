/*
 * Overrides setOrgInfo for the tenant dispatched as rsun, copying the first organisation matched
 * by tenant id and purchaser tax number into updateMap as org id, code and name. Ticket type,
 * image id and bill data are not consulted. A missing tax number, an empty result or an empty
 * first entry leaves updateMap unchanged.
 */
package com.calnelor.elephant.image.core.business.application.collect.verify.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "rsun")
@Service
public class RSUNVerifyServiceImpl extends VerifyResultServiceImpl {

    @Autowired
    private OrgUtils orgUtils;

    @Override
    public void setOrgInfo(JSONObject ticketData, Long tenantId, String ticketCode, Long imageId, JSONObject updateMap, String purchaserTaxNo) {

        if (ValidatorUtil.isEmpty(purchaserTaxNo)) {
            return;
        }
        Map<String, String> params = new HashMap<>();

        params.put("tenantId", String.valueOf(tenantId));
        params.put("taxNum", purchaserTaxNo);
        JSONArray orgs = orgUtils.getOrgs(tenantId, params);
        if (ValidatorUtil.isEmpty(orgs)) {
            return;
        }
        // Only the first matched organisation is used, even when several share the tax number.
        JSONObject org = orgs.getJSONObject(0);
        if (ValidatorUtil.isEmpty(org)) {
            return;
        }
        // orgId is read with fastjson's getLongValue, which yields 0 rather than null when the key
        // is absent.
        updateMap.put(EntityMeta.Ticket.ORG_ID.code(), org.getLongValue("orgId"));
        updateMap.put(EntityMeta.Ticket.ORG_CODE.code(), org.getString("orgCode"));
        updateMap.put(EntityMeta.Ticket.ORG_NAME.code(), org.getString("orgName"));
    }
}
