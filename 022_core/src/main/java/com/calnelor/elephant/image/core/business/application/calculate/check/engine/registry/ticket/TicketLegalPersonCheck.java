/*
 * Checks a ticket's purchaser against the organisation master data held for its tenant. The ticket
 * code must first be enabled in LegalPersonSettings, and personal invoices pass early. Otherwise
 * the purchaser is looked up through OrgUtils by tax number, with an exact company-name lookup as
 * the fallback. When the current name differs, VerifyUtils' company-name history for the tax
 * number is consulted. Each mismatch becomes a result whose text is a JSON
 * CheckNoComplianceContent from getHighLight, with the platform value as right and the ticket
 * value as wrong. Any exception on this path is logged and turned into an EXCEPTION-type result.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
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
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.LegalPersonSettings;
import com.calnelor.elephant.image.core.business.util.SpecialUtils;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.imagesaas.metadata.EntityMeta;

import io.vavr.Tuple2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 法人主数据校验
 */
@Component
public class TicketLegalPersonCheck extends TicketCheck {

    private static final Logger log = LoggerFactory.getLogger(TicketLegalPersonCheck.class);

    public final static String CHECK_CODE = "legal_person_check";

    /**
     * Keys for user-configurable display texts, one per failure outcome of check.
     */
    public enum DisplayText {
        TAX_EMPTY("税号为空"),
        NOT_EXISTS("不存在"),
        NAME_NO_MATCH("购方名称不匹配"),
        TAX_NO_MATCH("购方税号不匹配"),
        ;

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    /**
     * Returns the same LEGAL_PERSON group code as TicketPersonCheck, whose order is 1 where this
     * one's is 2.
     */
    @Override
    public String group() {
        return TicketGroupEnum.LEGAL_PERSON.getCode();
    }

    @Override
    public int order() {
        return 2;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {

        CheckParams checkParams = checkContext.getCheckParams();
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        // 根据单据类别 按发票类型
        final JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());

        // The ticket codes this check applies to come from the system configuration, not a fixed
        // list; an empty or absent list turns the check off for every ticket.
        LegalPersonSettings settings = systemConfig.getSettings(LegalPersonSettings.class);

        if (ValidatorUtil.isEmpty(settings.getTicketCodes()) || !settings.getTicketCodes().contains(ticketCode)) {
            return PASS;
        }

        String purchaserTaxNum = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code()); //购方税号
        String purchaserName = ticket.getString(EntityMeta.Ticket.PURCHASER_NAME.code()); // 购方
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());

        // 个人发票
        if (SpecialUtils.isPersonalInvoice(invoiceType, purchaserTaxNum, purchaserName)) {
            // Personal invoices, as SpecialUtils.isPersonalInvoice decides, skip the master-data
            // lookup and pass; TicketPersonCheck applies its own rules to them.
            return PASS;
        }

        // Both tax number and name are needed for the two lookups below, so either one being empty
        // fails the ticket before any remote call.
        if (ValidatorUtil.isEmpty(purchaserTaxNum) || ValidatorUtil.isEmpty(purchaserName)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TAX_EMPTY.getCode(),
                    checkParams, "法人主数据检测异常[税号或名称为空] ，请核对票面购方信息和识别信息是否一致。若不一致，请点击编辑按钮进行修改；若一致，请联系销方，按照在票易通平台维护的购方信息重新开具。");
            return result(type, display);
        }

        // The purchaser tenant id is preferred; the ticket's own tenant id is used only when that
        // is null.
        Long tenantId = ticket.getLong(EntityMeta.Ticket.PURCHASER_TENANT_ID.code()) != null ?
                ticket.getLong(EntityMeta.Ticket.PURCHASER_TENANT_ID.code()) :
                ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());

        try {
            // 1、租户组织接口
            Map<String, String> params = new HashMap<>(2);
            params.put("tenantId", String.valueOf(tenantId));
            params.put("taxNum", purchaserTaxNum);

            // The first lookup filters by tenantId and taxNum.
            JSONArray orgs = orgUtils.getOrgs(tenantId, params);

            // 确认是否存在
            if (ValidatorUtil.isEmpty(orgs)) {
                // No organisation has this tax number, so the same map is reused with the taxNum
                // filter swapped for an exact company-name filter.
                params.remove("taxNum");
                params.put("companyNameEqual", purchaserName);

                orgs = orgUtils.getOrgs(tenantId, params);

                // 按税号和名称在平台上均查不到购方组织
                if (ValidatorUtil.isEmpty(orgs)) {
                    // Neither the tax number nor the name matches an organisation, so the
                    // purchaser is reported as not existing.
                    String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NOT_EXISTS.getCode(),
                            checkParams, "请核对票面购方信息和识别信息是否一致，若一致则可能当前发票上购方公司未上线票易通平台，请先完成平台注册。具体新公司上线事宜，请用公司邮箱发邮件至support@vendor.example说明诉求，邮件中需提供公司名称、税号、账号手机号及邮箱等信息。若贵司有内部审批要求，以贵司内部要求为准。");
                    return result(type, display);
                }

                // The name matched an organisation but the tax number did not, so the first hit's
                // tax number is reported as the right value. Putting it in checkParams makes it
                // available to CheckDisplay.display.
                checkParams.put("taxNum", orgs.getJSONObject(0).getString("taxNum"));
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TAX_NO_MATCH.getCode(),
                        checkParams, getHighLight("当前发票的购方税号与在票易通平台维护的购方信息不一致，请核对，如发票开具错误请联系开票方重开", orgs.getJSONObject(0).getString("taxNum"), purchaserTaxNum));
                // Every semicolon is stripped from the final text, here and in both name-mismatch
                // results.
                return result(type, StringUtils.replace(display, ";", ""));
            }

            // Only the first organisation returned by the tax-number lookup is compared; a
            // normalised name match passes at once without reading history.
            if (compareToCompanyName(orgs.getJSONObject(0).getString("companyName"), purchaserName)) {
                return PASS;
            }

            checkParams.put("companyName", orgs.getJSONObject(0).getString("companyName"));

            // The current name differs, so the names held under this tax number are fetched. An
            // empty history means a plain mismatch against the current organisation name.
            JSONArray jsonArray = verifyUtils.getCompanyNameHistory(tenantId, purchaserTaxNum);

            if (ValidatorUtil.isEmpty(jsonArray)) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NAME_NO_MATCH.getCode(),
                        checkParams, getHighLight("当前发票的购方名称与在票易通平台维护的购方信息不一致，请核对，如发票开具错误请联系开票方重开", orgs.getJSONObject(0).getString("companyName"), purchaserName));
                return result(type, StringUtils.replace(display, ";", ""));
            }

            // flag becomes true on the first effective history entry whose name matches.
            // historyCompanyName keeps the last effective name examined, which the message shows
            // as right, and stays empty if no entry is effective.
            boolean flag = false;
            String historyCompanyName = "";

            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject contentObj = jsonArray.getJSONObject(i);

                // Entries not marked effective never reach the name comparison.
                if (contentObj.getBoolean("effective")) {
                    historyCompanyName = contentObj.getString("companyName");
                    if (compareToCompanyName(contentObj.getString("companyName"), purchaserName)) {
                        flag = true;
                        break;
                    }
                }
            }

            if (!flag) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NAME_NO_MATCH.getCode(),
                        checkParams, getHighLight("当前发票的购方名称与在票易通平台维护的购方信息不一致，请核对，如发票开具错误请联系开票方重开", historyCompanyName, purchaserName));
                return result(type, StringUtils.replace(display, ";", ""));
            }
        } catch (Exception e) {
            // Lookup or parsing failures are not reported as a mismatch; they give an
            // EXCEPTION-type result with a fixed text in place of the configured type.
            log.error("法人主数据检测异常", e);
            return result(CheckTypeEnum.EXCEPTION.getCode(), "法人主数据检测异常;");
        }
        return PASS;
    }

    /**
     * Names match when they are equal, ignoring case, after full-width parentheses are turned into
     * ASCII ones. Example: ABC（Beijing） and abc(beijing) become ABC(Beijing) and abc(beijing),
     * which compare equal. replaceAll takes a regex, but these characters are not metacharacters,
     * so they are replaced literally.
     */
    private boolean compareToCompanyName(String companyName, String sourceName) {
        final String rCompanyName = StringHelp.safeToString(companyName)
                .replaceAll("（", "(")
                .replaceAll("）", ")");

        final String rSourceName = StringHelp.safeToString(sourceName)
                .replaceAll("（", "(")
                .replaceAll("）", ")");

        return StringUtils.equalsIgnoreCase(rCompanyName, rSourceName);
    }

    private String getHighLight(String title, String right, String wrong) {
        // GeneralUtil.compareAndHighLight returns the marked-up right and wrong strings as a pair;
        // it is given both ASCII and full-width parentheses as its list argument.
        Tuple2<String, String> tuple2 = GeneralUtil.compareAndHighLight(right, wrong, Lists.newArrayList("(", ")", "（", "）"));
        CheckNoComplianceContent noComplianceContent = CheckNoComplianceContent.builder()
                .title(title)
                .right(tuple2._1)
                .wrong(tuple2._2)
                .build();
        // The display text is therefore a JSON object string, not plain prose.
        return JSON.toJSONString(noComplianceContent);
    }

    private final OrgUtils orgUtils;

    private final VerifyUtils verifyUtils;

    public TicketLegalPersonCheck(OrgUtils orgUtils, VerifyUtils verifyUtils) {
        this.orgUtils = orgUtils;
        this.verifyUtils = verifyUtils;
    }

}
