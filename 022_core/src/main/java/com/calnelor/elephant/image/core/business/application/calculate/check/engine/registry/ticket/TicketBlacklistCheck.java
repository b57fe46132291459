/*
 * Flags a ticket whose seller tax number is blacklisted for the ticket's tenant. check reads the
 * ticket JSON from the check params and gathers org ids: the tenant's system orgs, the tenant id
 * itself, and any orgs matching the purchaser tax number. It passes these with the seller tax
 * number to VerifyUtils.checkBlacklistAndTax. A missing ticket, an empty seller tax number or no
 * hits returns PASS. A hit returns a result of the path-chosen type with configured or default
 * text, and any exception during the lookups returns an EXCEPTION-typed result.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@AllArgsConstructor
public class TicketBlacklistCheck extends TicketCheck{
    private static final Logger log = LoggerFactory.getLogger(TicketBlacklistCheck.class);
    public static final String CHECK_CODE = "blacklist_check";

    private final VerifyUtils verifyUtils;

    private final OrgUtils orgUtils;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        // A missing user config for this check code falls back to an empty DTO, so the later
        // getDisplayTexts call still has an object to read.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE,new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE,new CheckConfigDTO());
        // The type is resolved up front, but it is only used when a blacklist hit is found.
        String type = checkContext.getCheckPath().type(CHECK_CODE,checkContext.getCheckParams());
        JSONObject ticket = (JSONObject)checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());

        String sellerTaxNo = ticket.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        if(ValidatorUtil.isEmpty(sellerTaxNo)){
            return PASS;
        }
        String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        try {
            List<Long> sysOrgIds = verifyUtils.getSysOrgIds(tenantId);
            // The tenant id itself joins the org id list that is passed to the blacklist lookup.
            sysOrgIds.add(tenantId);
            // Purchaser orgs are added only when a purchaser tax number is present; for example,
            // two orgs returned for that tax number add two more ids.
            if(ValidatorUtil.isNotEmpty(purchaserTaxNo)){
                Map<String,String> orgParams = Maps.newHashMap();
                orgParams.put("taxNum",purchaserTaxNo);
                JSONArray orgs = orgUtils.getOrgs(tenantId,orgParams);
                for(int i = 0;i<orgs.size();i++){
                    JSONObject org = orgs.getJSONObject(i);
                    // fastjson's getLongValue yields 0 when orgId is absent, so such an org
                    // contributes id 0.
                    sysOrgIds.add(org.getLongValue("orgId"));
                }
            }


            List<String> blackList = verifyUtils.checkBlacklistAndTax(tenantId, sellerTaxNo, sysOrgIds);
            // A null or empty hit list passes; any entry means the seller is blacklisted for at
            // least one collected id.
            if(CollectionUtils.isEmpty(blackList)){
                return PASS;
            }
        }catch (Exception e){
            log.error("黑名单检测异常",e);
            return result(CheckTypeEnum.EXCEPTION.getCode(),"发票校验中遇到问题，请尝试点击[编辑]再点击[保存];");
        }
        // The user-configured text is looked up by the BLACKLIST code, and the default warning is
        // used when none is configured.
        String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.BLACKLIST.getCode(), checkParams, "请注意，该供应商已被列入黑名单");
        return result(type, display);
    }

    /**
     * Each constant's code is the key used to find user-configured display text.
     */
    public enum DisplayText{
        BLACKLIST("黑名单");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }
}
