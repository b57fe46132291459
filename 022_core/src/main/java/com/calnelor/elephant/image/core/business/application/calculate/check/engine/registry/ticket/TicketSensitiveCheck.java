/*
 * Scans a ticket's detail lines for sensitive words and turns any matches into exception and
 * warning check results. The ticket entity comes from the check params. Its details are loaded by
 * ticket id, or read from the caller-supplied "details" entry when the ticket has no id. A list of
 * organization ids is built from the tenant's system orgs, the tenant id itself and any orgs
 * matching the purchaser tax number, then sent with the serialized details to the sensitive-word
 * service. Any exception along the way is logged and reported as a single exception result.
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
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketDetailService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 发票敏感词检测
 */
@Component
public class TicketSensitiveCheck extends TicketCheck {

    private static final Logger log = LoggerFactory.getLogger(TicketSensitiveCheck.class);

    /**
     * Key for this check's entries in the user and system config maps; also returned by checkCode.
     */
    public static final String CHECK_CODE = "sensitive_check";

    private final TicketDetailService ticketDetailService;

    private final VerifyUtils verifyUtils;

    private final OrgUtils orgUtils;

    public TicketSensitiveCheck(TicketDetailService ticketDetailService, VerifyUtils verifyUtils, OrgUtils orgUtils){
        this.ticketDetailService = ticketDetailService;
        this.verifyUtils = verifyUtils;
        this.orgUtils = orgUtils;
    }

    /**
     * SENSITIVE's code is the key CheckDisplay.display uses to look up a user-configured message;
     * the same key serves both the exception and the warning result.
     */
    public enum DisplayText {

        // 敏感词
        SENSITIVE("敏感词");

        DisplayText(String code){
            this.code = code;
        }

        private String code;

        public String getCode() {
            return code;
        }
    }

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        // Falling back to an empty DTO keeps later userConfig calls from hitting a null reference
        // when the user has no config for this check.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        // Without an entity there is nothing to scan, so the inherited PASS result is returned.
        if(ticket == null) {
            return PASS;
        }

        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        Long ticketId = ticket.getLong(EntityMeta.Ticket.ID.code());
        List<Map<String, Object>> detailEntityList;
        // A ticket with an id has its details loaded by id and ticket code; one without an id
        // relies on the caller having put a "details" list into checkParams.
        if(ticketId != null){
            detailEntityList = ticketDetailService.selectTicketDetail(ticketId, ticketCode);
        } else {
            detailEntityList = (List<Map<String, Object>>) checkParams.get("details");
        }
        // Null or empty details mean no text to check, so the check passes.
        if(CollectionUtils.isEmpty(detailEntityList)){
            return PASS;
        }
        String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        try {
            // Ids are only appended, never deduplicated, so an org reached both ways appears
            // twice.
            List<Long> sysOrgIds = verifyUtils.getSysOrgIds(tenantId);
            sysOrgIds.add(tenantId);
            // The tax-number org lookup runs only when the purchaser tax number is non-empty; each
            // returned org contributes its orgId.
            if(ValidatorUtil.isNotEmpty(purchaserTaxNo)){
                Map<String, String> orgParams = Maps.newHashMap();
                orgParams.put("taxNum", purchaserTaxNo);
                JSONArray orgs = orgUtils.getOrgs(tenantId, orgParams);
                for (int i = 0; i < orgs.size(); i++) {
                    JSONObject org = orgs.getJSONObject(i);
                    sysOrgIds.add(org.getLongValue("orgId"));
                }
            }
            // The whole detail list is serialized into one JSON string for a single service call.
            List<JSONObject> sensitiveList = verifyUtils.checkSensitiveWordAndTax(tenantId, JSONObject.toJSONString(detailEntityList), sysOrgIds);
            if(CollectionUtils.isEmpty(sensitiveList)){
                return PASS;
            }
            // Matches whose level equals YesNo._1's code become exceptions and those equal to
            // YesNo._0's code become warnings; other levels fall into neither. The words are
            // joined with a full-width comma, so exception words A and B give "A，B".
            String exceptions = sensitiveList.stream().filter(sensitive -> YesNo._1.getCode().equals(sensitive.getString("level"))).map(sensitive -> sensitive.getString("sensitiveWordsContent")).collect(Collectors.joining("，"));
            String warnings = sensitiveList.stream().filter(sensitive -> YesNo._0.getCode().equals(sensitive.getString("level"))).map(sensitive -> sensitive.getString("sensitiveWordsContent")).collect(Collectors.joining("，"));
            List<CheckResult> results = new ArrayList<>();
            // sensitiveContent is written just before each display so the ${sensitiveContent!}
            // template shows the right set. When both sets exist, checkParams ends up holding the
            // warnings. If matches exist but none has a recognized level, an empty list is
            // returned instead of PASS.
            if(ValidatorUtil.isNotEmpty(exceptions)){
                checkParams.put("sensitiveContent", exceptions);
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.SENSITIVE.getCode(), checkParams, "单证存在敏感词：${sensitiveContent!}");
                results.add(new CheckResult(CheckTypeEnum.EXCEPTION.getCode(), display));
            }
            if(ValidatorUtil.isNotEmpty(warnings)){
                checkParams.put("sensitiveContent", warnings);
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.SENSITIVE.getCode(), checkParams, "单证存在敏感词：${sensitiveContent!}");
                results.add(new CheckResult(CheckTypeEnum.WARNING.getCode(), display));
            }
            return results;
        } catch (Exception e) {
            // Failures from the org lookups or the sensitive-word call land here and become a
            // single exception result that asks the user to edit and save again.
            log.error("敏感词检测异常", e);
            return result(CheckTypeEnum.EXCEPTION.getCode(), "发票校验中遇到问题，请尝试点击[编辑]再点击[保存];");
        }
    }

}
