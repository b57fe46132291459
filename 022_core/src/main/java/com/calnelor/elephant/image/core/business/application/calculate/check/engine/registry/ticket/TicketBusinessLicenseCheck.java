/*
 * Checks a ticket's purchaser tax number and name against organisation master data, and falls back
 * to the business licence stored on an organisation. After the settings gate, personal invoices
 * pass and an empty tax number or name fails. Orgs are then looked up by tax number. If one is
 * found, its name or one of its effective historic names must match. If none is found, an org with
 * the exact name must carry the same tax number. Every unresolved case goes to
 * checkBusinessLicense, which checks the licence extension of the org named by the ticket's org
 * code.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.org.OrgExtensionDto;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckNoComplianceContent;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.BusinessLicenseSettings;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.SettingsCommon;
import com.calnelor.elephant.image.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.image.core.business.util.SpecialUtils;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.json.JsonUtil;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import io.vavr.Tuple2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @description: 发票营业执照检测
 */
@Component
public class TicketBusinessLicenseCheck extends TicketCheck{

    private static final Logger log = LoggerFactory.getLogger(TicketBusinessLicenseCheck.class);
    public static final String CHECK_CODE = "business_license_check";
    /**
     * orgUtils serves the tax-number and exact-name searches, verifyUtils the historic company
     * names by tax number, and orgService the lookup by org code.
     */
    private final OrgUtils orgUtils;
    private final VerifyUtils verifyUtils;
    private final OrgService orgService;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE,new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE,new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE,checkContext.getCheckParams());

        JSONObject ticket = checkParams.getEntity();
        if(ticket == null){
            return PASS;
        }
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());

        BusinessLicenseSettings settings = systemConfig.getSettings(BusinessLicenseSettings.class);
        // A false answer from the shared gate means this ticket code or invoice type is out of
        // scope, so the check passes.
        if(!SettingsCommon.isNeedCheck(settings.getTicketCodes(), ticketCode, invoiceType)){
            return PASS;
        }

        String purchaserTaxNum = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        String purchaserName = ticket.getString(EntityMeta.Ticket.PURCHASER_NAME.code());

        // 个人发票不进行营业执照检测
        boolean isPersonalInvoice = SpecialUtils.isPersonalInvoice(invoiceType, purchaserTaxNum, purchaserName);
        if (isPersonalInvoice) {
            return PASS;
        }

        // This runs after the personal-invoice exit, so personal invoices with a blank tax number
        // or name still pass rather than failing here.
        if(ValidatorUtil.isEmpty(purchaserTaxNum) || ValidatorUtil.isEmpty(purchaserName)){
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TAX_NO_NAME_EMPTY.getCode(), checkParams,
                    "营业执照主数据检测异常[税号或名称为空] ，请核对票面购方信息和识别信息是否一致。若不一致，请点击编辑按钮进行修改。");
            return result(type, display);
        }

        // The purchaser tenant is preferred over the ticket's own tenant. If both are null,
        // tenantId is null, and String.valueOf writes the text "null" into the query parameters.
        Long tenantId = ticket.getLong(EntityMeta.Ticket.PURCHASER_TENANT_ID.code()) != null ?
                ticket.getLong(EntityMeta.Ticket.PURCHASER_TENANT_ID.code()) :
                ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());

        // The try also wraps every checkBusinessLicense call, so an exception from the org-code
        // lookup ends in the same generic failure as one from the searches.
        try{
            JSONArray orgs = queryOrgsByTaxNum(tenantId, purchaserTaxNum);
            if(ValidatorUtil.isEmpty(orgs)){
                orgs = queryOrgsByName(tenantId, purchaserName);
                if(ValidatorUtil.isEmpty(orgs)){
                    // 根据组织代码到【系统管理-组织管理】里的相应公司下查询营业执照信息
                    return checkBusinessLicense(tenantId, ticket, settings, userConfig, checkParams, type,purchaserTaxNum,purchaserName);
                }

                // Only the first org returned by the name search is compared. Its tax number must
                // equal the ticket's exactly; when it does, control falls through to PASS.
                if(!purchaserTaxNum.equals(orgs.getJSONObject(0).getString("taxNum"))){
                    return checkBusinessLicense(tenantId, ticket, settings, userConfig, checkParams, type,purchaserTaxNum,purchaserName);
                }
            }else {
                // Only the first org returned by the tax-number search is compared, using the
                // bracket-normalising, case-insensitive name match.
                if(compareToCompanyName(orgs.getJSONObject(0).getString("companyName"), purchaserName)){
                    return PASS;
                }

                // Historic names are fetched only when the current name differs. An empty history
                // sends the ticket straight to the licence check.
                JSONArray historyNames = verifyUtils.getCompanyNameHistory(tenantId, purchaserTaxNum);
                if(ValidatorUtil.isEmpty(historyNames)){
                    return checkBusinessLicense(tenantId, ticket, settings, userConfig, checkParams, type,purchaserTaxNum,purchaserName);
                }

                if(!hasMatchingHistoryName(historyNames, purchaserName)) {
                    // 根据组织代码到【系统管理-组织管理】里的相应公司下查询营业执照信息
                    return checkBusinessLicense(tenantId, ticket, settings, userConfig, checkParams, type,purchaserTaxNum,purchaserName);
                }
            }
        }catch (Exception e){
            log.error("营业执照主数据检测异常", e);
            // The fixed text bypasses CheckDisplay, so user-configured display texts do not apply
            // to this failure.
            return result(type, "营业执照主数据检测异常;");
        }

        // Reached when the name-search org has the same tax number, or when an effective historic
        // name matched.
        return PASS;
    }

    /**
     * Fails in a fixed order: no org code on the ticket, no org for that code, no licence
     * extension on the org, then tax number mismatch, then name mismatch. It passes only if the
     * licence's tax number and name both match. The tenant must be the same one used for the org
     * searches.
     */
    private List<CheckResult> checkBusinessLicense(Long tenantId, JSONObject ticket, BusinessLicenseSettings settings, CheckConfigDTO userConfig,
                                                   CheckParams checkParams, String type, String purchaserTaxNum,String purchaserName ){
        // The ticket field that holds the org code is chosen by settings, not fixed.
        String orgCode = ticket.getString(settings.getOrgCodeKey());

        if(StringUtils.isBlank(orgCode)){
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.ORG_CODE_EMPTY.getCode(), checkParams,
                    "发票上组织代码不存在，请确认！");
            return result(type, display);
        }

        OrgDto orgDto = orgService.getOrgInfoByOrgCode(tenantId, orgCode);
        if(null == orgDto){
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.ORG_CODE_NO_EXIST.getCode(), checkParams,
                    "组织代码不存在，请至【系统管理-组织管理】里的相应公司下维护组织代码！");
            return result(type, display);
        }

        // Missing license data and a missing extension both lead to BUSINESS_LICENSE_EMPTY below.
        Optional<OrgExtensionDto> extension = findValidExtensionConfig(orgDto, settings);
        if (extension.isPresent()) {
            Map<String, Object> objectMap = JsonUtil.toMap(extension.get().getExtensionValue());
            // Missing keys in the extension value default to the empty string, so an absent
            // licence tax number counts as a mismatch.
            String blTaxNum = MapUtils.getString(objectMap, settings.getExtensionInfo().getTaxNumKey(), "");
            String blCompanyName = MapUtils.getString(objectMap, settings.getExtensionInfo().getCompanyNameKey(), "");
            // The tax number is compared exactly. Only the name comparison below ignores case and
            // bracket width.
            if(!purchaserTaxNum.equals(blTaxNum)){
                // The licence value is put into checkParams before CheckDisplay.display, which
                // receives checkParams along with the key and default.
                checkParams.put("taxNum",blTaxNum);
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TAX_NO_MATCH.getCode(), checkParams,
                        getHighLight("发票上的购方税号信息和营业执照的税号信息不一致，请确认！", blTaxNum, purchaserTaxNum));
                // Every semicolon is removed from the final text, whether it came from a
                // configured text or from the JSON default.
                return result(type, StringUtils.replace(display,";",""));
            }

            if(!compareToCompanyName(blCompanyName,purchaserName)) {
                checkParams.put("companyName", blCompanyName);
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NAME_NO_MATCH.getCode(), checkParams,
                        getHighLight("发票上的购方名称信息和营业执照的名称信息不一致，请确认！", blCompanyName, purchaserName));
                return result(type, StringUtils.replace(display,";",""));
            }
        } else {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.BUSINESS_LICENSE_EMPTY.getCode(), checkParams,
                    "营业执照为空，请至【系统管理-组织管理】里维护营业执照信息！");
            return result(type, display);
        }
        return PASS;
    }

    /**
     * The same tenant is sent both as the call argument and inside the parameter map, as a string.
     */
    private JSONArray queryOrgsByTaxNum(Long tenantId,String taxNum){
        Map<String,String> params = new HashMap<>(2);
        params.put("tenantId",String.valueOf(tenantId));
        params.put("taxNum",taxNum);
        return orgUtils.getOrgs(tenantId, params);
    }
    /**
     * The companyNameEqual key asks for the exact company name, not a partial match.
     */
    private JSONArray queryOrgsByName(Long tenantId,String companyName) {
        Map<String,String> params = new HashMap<>(2);
        params.put("tenantId", String.valueOf(tenantId));
        params.put("companyNameEqual", companyName);
        return orgUtils.getOrgs(tenantId, params);
    }

    /**
     * Entries are read in order, and only those with effective set to true are compared. The first
     * matching name returns true.
     */
    private boolean hasMatchingHistoryName(JSONArray jsonArray,String purchaserName) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject contentObj = jsonArray.getJSONObject(i);
            if (contentObj.getBoolean("effective")) {
                if(compareToCompanyName(contentObj.getString("companyName"), purchaserName)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first extension whose key equals the configured extension key. If several share
     * that key, which one is returned follows the set's iteration order.
     */
    private Optional<OrgExtensionDto> findValidExtensionConfig(OrgDto orgDto, BusinessLicenseSettings settings) {
        if(null == orgDto.getExtensions() || orgDto.getExtensions().isEmpty()){
            return Optional.empty();
        }
        Set<OrgExtensionDto> extensions = orgDto.getExtensions();
        if (extensions == null || extensions.isEmpty()) {
            return Optional.empty();
        }
        return extensions.stream()
                .filter(ext -> settings.getExtensionInfo().getExtensionKey().equals(ext.getExtensionKey()))
                .findFirst();
    }

    /**
     * Full-width brackets are turned into ASCII ones on both sides before a case-insensitive
     * compare. For example, "ABC（Beijing）" and "abc(beijing)" are equal.
     */
    private boolean compareToCompanyName(String companyName, String sourceName) {
        String rCompanyName = StringHelp.safeToString(companyName).replaceAll("（", "(").replaceAll("）", ")");
        String rSourceName = StringHelp.safeToString(sourceName).replaceAll("（", "(").replaceAll("）", ")");
        return StringUtils.equalsIgnoreCase(rCompanyName, rSourceName);
    }
    /**
     * The result is a JSON string of CheckNoComplianceContent used as the default display text.
     * Its right part comes from the licence value and its wrong part from the ticket value, after
     * compareAndHighLight with both bracket widths.
     */
    private String getHighLight(String title,String right,String wrong){
        Tuple2<String, String> tuple2 = GeneralUtil.compareAndHighLight(right, wrong, Lists.newArrayList("(", ")","（","）"));
        CheckNoComplianceContent noComplianceContent = CheckNoComplianceContent.builder()
                .title(title)
                .right(tuple2._1)
                .wrong(tuple2._2)
                .build();
        return  JSON.toJSONString(noComplianceContent);
    }

    /**
     * All three collaborators are required by the lookups; the constructor stores them without
     * checks.
     */
    public TicketBusinessLicenseCheck(OrgUtils orgUtils, VerifyUtils verifyUtils, OrgService orgService){
        this.orgUtils = orgUtils;
        this.verifyUtils = verifyUtils;
        this.orgService = orgService;
    }

    /**
     * Each code is the key handed to CheckDisplay.display to pick a user-configured message, with
     * the Chinese default given at each call site.
     */
    @Getter
    public enum DisplayText{
        TAX_NO_NAME_EMPTY("税号或名称为空"),
        ORG_CODE_EMPTY("组织代码为空"),
        ORG_CODE_NO_EXIST("组织代码不存在"),
        BUSINESS_LICENSE_EMPTY("营业执照为空"),
        NAME_NO_MATCH("购方名称不匹配"),
        TAX_NO_MATCH("购方税号不匹配"),
        ;

        private String code;

        DisplayText(String code) {
            this.code = code;
        }

    }

}
