/*
 * Runs the bill-level exception and warning checks for the "wilmar" tenant, on top of the default
 * checks it inherits. check runs the inherited check first and then takes one of two paths, chosen
 * by checkModel. When checkModel equals Constants.NUMBER_TWO, newCheck builds the answer from
 * CheckExecutor rule sets and saves the findings through CheckService. Otherwise the inherited
 * messages are joined with messages from checkBillExceptionAndWarning, which applies fixed
 * per-type rules. Those rules use ticket counts, bill-code patterns, the organisation lookup and
 * the settlement-bill lookup.
 */
package com.calnelor.elephant.wilmar.image.core.expand.excewarn;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.check.CheckExecutor;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.check.CheckService;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 单据异常预处理，根据项目定制化
 */
@Dispatch(tenantCode = "wilmar")
@Component
public class WilmarBillExceptionWarnService extends DefaultBillExeptionWarnService {
    @Autowired
    private TicketService ticketService;
    @Autowired
    private OrgUtils orgUtils;
    @Autowired
    private VerifyUtils verifyUtils;
    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private CheckExecutor checkExecutor;
    @Autowired
    private CheckService checkService;
    /**
     * Defaults to 1 when the property is absent, which keeps check on the
     * inherited-plus-fixed-rules path.
     */
    @Value("${checkModel:1}")
    private Integer checkModel;

    /**
     * Rule-engine path: runs the check set named after the bill type, saves the grouped results
     * against any existing exception and warning records, and returns status and info fields for
     * the bill.
     */
    private JSONObject newCheck(BaseBillEntity baseBillEntity) {
        if (baseBillEntity == null) throw new ElephantException("检测的单据不能为null");

        Map<String, Object> bill = baseBillService.selectByParentId(baseBillEntity.getBillTypeCode(), baseBillEntity.getId());
        JSONObject jsonObject = new JSONObject();

        // If no record is found under this bill's id, the result is an empty object with no status
        // or info keys at all.
        if(ValidatorUtil.isEmpty(bill)) return jsonObject;

        // Defaults mark the bill as clean, so these fields have a value even when no rule reports
        // anything.
        jsonObject.put("exception_status", YesOrNoEnum.NO.getCode());
        jsonObject.put("warning_status", YesOrNoEnum.NO.getCode());
        jsonObject.put("exception_info", "");
        jsonObject.put("warning_info", "");

        Long tenantId = baseBillEntity.getTenantId();

        String billEntityCode = baseBillEntity.getBillTypeCode();

        // A bill with no type code is flagged as unknown and marked calculate-complete without
        // running any rule set.
        if (ValidatorUtil.isEmpty(billEntityCode)) {
            jsonObject.put("exception_status", YesOrNoEnum.YES.getCode());
            jsonObject.put("exception_info", "未知类型单据");
            jsonObject.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            return jsonObject;
        }

        // Keeps only the non-null ids of linked exception and warning records; e.g.
        // {"billException.id":"15","billWarning.id":null} gives {"billException.id":15}. A value
        // that is not numeric makes Long.parseLong throw NumberFormatException.
        Map<String, Long> relIds = bill
                .entrySet()
                .stream()
                .filter(entry -> Arrays.asList("billException.id", "billWarning.id").contains(entry.getKey()))
                .filter(entry -> bill.get(entry.getKey()) != null)
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> Long.parseLong(String.valueOf(entry.getValue()))))
                ;

        //查询是否有需要检测的项
        Map<String, Map<String, Object>> checks = checkService.selectEmptyCheck(new String[]{"billException", "billWarning"});
        // The empty type filter counts tickets of every type; the next two calls count VAT
        // invoices and tickets that are neither ticketForm nor ticketOther. Rules read all three
        // counts as check parameters.
        int ticketCount = ticketService.ticketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode(), "");
        int ticketInvoiceCount = ticketService.ticketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode(), "ticketInvoice");
        int nonTicketFormAndOtherCount = ticketService.countNotEqTicket(baseBillEntity.getTenantId(), baseBillEntity.getBillCode(), "ticketForm", "ticketOther");

        CheckParams checkParams = new CheckParams(baseBillEntity);
        checkParams.putCheck(checks);
        checkParams.put("ticketCount", ticketCount);
        checkParams.put("ticketInvoiceCount", ticketInvoiceCount);
        checkParams.put("nonTicketFormAndOtherCount", nonTicketFormAndOtherCount);


        Map<String, Map<String, Object>> checkResult = null;

        // Each known type maps to the check set "<type>Check"; any other code gets the same
        // unknown-type response as an empty code.
        switch (billEntityCode) {
            case "purchaseBill" :
                checkResult = checkExecutor.check(tenantId, "purchaseBillCheck", checkParams);
                break;
            case "bankBill" :
                checkResult = checkExecutor.check(tenantId, "bankBillCheck", checkParams);
                break;
            case "otherBill" :
                checkResult = checkExecutor.check(tenantId, "otherBillCheck", checkParams);
                break;
            case "expensesBill":
                checkResult = checkExecutor.check(tenantId, "expensesBillCheck", checkParams);
                break;
            default:
                jsonObject.put("exception_status", YesOrNoEnum.YES.getCode());
                jsonObject.put("exception_info", "未知类型单据");
                jsonObject.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
                return jsonObject;
        }

        // Flattens each result group into one string by joining its values with no separator. For
        // example {"billException":{"a":"x;","b":"y;"}} gives "x;y;", with the order set by the
        // inner map.
        Map<String, String> checkResultStr = checkResult
                .entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().values().stream().map(value -> StringHelp.safeToString(value)).collect(Collectors.joining())))
                ;

        String exceptionInfo = checkResultStr.getOrDefault("billException", "");
        String warningInfo = checkResultStr.getOrDefault("billWarning", "");

        // The existing record ids go in together with the new results; any ids returned are merged
        // into the response.
        Map<String, Long> saveResult = checkService.saveCheck(relIds, checkResult);

        jsonObject.putAll(saveResult);
        // Written after putAll, so these info strings win over any same-named keys that saveCheck
        // returned.
        jsonObject.put("exception_info", exceptionInfo);
        jsonObject.put("warning_info", warningInfo);

        return jsonObject;
    }

    /**
     * 单据级别异常警告处理
     * @param baseBillEntity
     * @return 待存异常警告信息
     */
    @Override
    public JSONObject check(BaseBillEntity baseBillEntity) {
        // The inherited check runs first in both modes, but in rule-engine mode only newCheck's
        // object is returned.
        JSONObject superCheck = super.check(baseBillEntity);
        if (Constants.NUMBER_TWO.equals(checkModel))
            return newCheck(baseBillEntity);

        // Messages are appended in a fixed order, inherited ones first. Each message ends in ";",
        // so "A;" followed by "B;" reads "A;B;".
        StringBuilder exceptionBuilder = new StringBuilder();
        StringBuilder warning = new StringBuilder();

        if (superCheck.containsKey("exception_info") && !StringHelp.safeIsEmpty(superCheck.get("exception_info")))
            exceptionBuilder.append(superCheck.getString("exception_info"));
        if (superCheck.containsKey("warning_info") && !StringHelp.safeIsEmpty(superCheck.get("warning_info")))
            warning.append(superCheck.getString("warning_info"));

        JSONObject checkBillExceptionAndWarning = checkBillExceptionAndWarning(baseBillEntity);
        if (checkBillExceptionAndWarning.containsKey("exception_info") && !StringHelp.safeIsEmpty(checkBillExceptionAndWarning.get("exception_info")))
            exceptionBuilder.append(checkBillExceptionAndWarning.getString("exception_info"));
        if (checkBillExceptionAndWarning.containsKey("warning_info") && !StringHelp.safeIsEmpty(checkBillExceptionAndWarning.get("warning_info")))
            warning.append(checkBillExceptionAndWarning.getString("warning_info"));

        // Both keys are always written back, as empty strings when nothing was found.
        superCheck.put("exception_info", exceptionBuilder.toString());
        superCheck.put("warning_info", warning.toString());

        return superCheck;
    }

    /**
     * 按单据类型校验异常警告
     *
     * @param baseBillEntity
     * @return 待更新单据信息
     */
    private JSONObject checkBillExceptionAndWarning(BaseBillEntity baseBillEntity) {
        // Each branch returns at the first rule that fails, so the result holds at most one
        // message. Bill types not listed here, and bills that pass every rule, return an empty
        // object.
        JSONObject update = new JSONObject();

        int ticketCount = ticketService.ticketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode(), "");

        //采购类单据
        if ("purchaseBill".equals(baseBillEntity.getBillTypeCode())) {
            //审核项 purchaserTaxNo 与当前用户权限相关联 非同一公司异常 ok
            if (baseBillEntity.getImageId() > 0L) {
                // A cover is present (imageId > 0), so the checks run in order: company ownership,
                // cover-only, VAT invoice present, then the settlement-bill lookup.
                if (!verifyUtils.checkCurrentUserOrg(baseBillEntity.getTenantId(), baseBillEntity.getPurchaserTaxNo(),
                        baseBillEntity.getPurchaserNo(), baseBillEntity.getCreateUserId())) {
                    update.put("exception_info", "所扫单据非本账号所属公司单据，请核实;");
                    return update;
                }
                if (ticketCount <= 0) {//单据只存在封面，不允许提交  异常
                    update.put("exception_info", "单据只存在封面，不允许提交;");
                    return update;
                }

                //增值税发票
                int ticketInvoiceCount = ticketService.ticketCountByBillCode(
                        baseBillEntity.getTenantId(), baseBillEntity.getBillCode(), "ticketInvoice");
                if (ticketInvoiceCount > 0) {
                    update.put("exception_info", "单据下存在增值税发票，请核实;");
                    return update;
                }
                // Matched only at the start: J, 2 or 4 uppercase letters, then 10 digits. For
                // "JAB1234567890X", group(0) is "JAB1234567890", which is the number sent to the
                // lookup.
                Pattern pattern = Pattern.compile("^J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}");
                Matcher matcher = pattern.matcher(baseBillEntity.getBillCode());
                //查询单号在进项平台是否查询到结算单信息
                if (matcher.find()) {
                    String salesbillNo = matcher.group(0);
                    JSONObject resultObj = openapiWilmarUtils.checkSalesbill(baseBillEntity.getTenantId(), salesbillNo);
                    // A missing settlement bill raises a warning, not an exception. Codes that
                    // don't match the pattern skip this lookup.
                    if (ValidatorUtil.isEmpty(resultObj)) {
                        update.put("warning_info", "在进项平台未查询到结算单;");
                        return update;
                    }
                }
            } else {
                //增值税发票
                int ticketInvoiceCount = ticketService.ticketCountByBillCode(
                        baseBillEntity.getTenantId(), baseBillEntity.getBillCode(), "ticketInvoice");
                //审核无封面，存在票据但不存在增值税发票 异常
                if (ticketCount > 0 && ticketInvoiceCount == 0) {
                    // No cover, but tickets exist and none is a VAT invoice, so the bill must be
                    // rescanned with its cover. A bill with no tickets at all passes this branch.
                    update.put("exception_info", "请连同封面一起扫描;");
                    return update;
                }
            }

        } else if ("bankBill".equals(baseBillEntity.getBillTypeCode())) {
            if (baseBillEntity.getImageId() > 0L) {
                // A bank bill fails as soon as it has a cover image.
                update.put("exception_info", "银行类下不得存在封面，请核实;");
                return update;
            }
        } else if ("otherBill".equals(baseBillEntity.getBillTypeCode())) {
            // Stays null unless the code matches and the lookup returns at least one organisation;
            // the null check below covers every such case.
            JSONObject orgInfo = null;

            if (ValidatorUtil.isNotEmpty(baseBillEntity.getBillCode())) {
                // 审核项 查询公司不存在 异常 ok
                Pattern pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
                Matcher matcher = pattern.matcher(baseBillEntity.getBillCode());

                if (matcher.find()) {
                    String companyNo = matcher.group(1);

                    Map<String, String> params = new HashMap<>();
                    params.put("companyNo", companyNo);
                    params.put("withExtendParams", "extensions");
                    JSONArray orgs = orgUtils.getOrgs(baseBillEntity.getTenantId(), params);

                    if (ValidatorUtil.isNotEmpty(orgs)) {
                        // Only the first organisation returned is used.
                        orgInfo = orgs.getJSONObject(0);
                    }
                }
            }

            if (ValidatorUtil.isEmpty(orgInfo)) {
                update.put("exception_info", "购方公司不存在，请核实单据或扫描信息是否正确;");
                return update;
            }

            if (!verifyUtils.checkCurrentUserOrg(baseBillEntity.getTenantId(), baseBillEntity.getPurchaserTaxNo(),
                    baseBillEntity.getPurchaserNo(), baseBillEntity.getCreateUserId())) {
                update.put("exception_info", "所扫单据非本账号所属公司单据，请核实;");
                return update;
            }

            // The buyer must have an extension with key "billEntityCode" whose value contains
            // "otherBill". This is a substring test, so a list such as "purchaseBill,otherBill"
            // passes.
            JSONArray exts = orgInfo.getJSONArray("extensions");
            boolean flag = true;

            if (ValidatorUtil.isNotEmpty(exts)) {
                for (int j = 0; j < exts.size(); j++) {
                    JSONObject ext = exts.getJSONObject(j);
                    if ("billEntityCode".equals(ext.getString("extensionKey"))
                            && ext.getString("extensionValue").contains("otherBill")) {
                        flag = false;
                        break;
                    }
                }
            }

            if (flag) {
                //审核项 购方没有其他业务 异常 ok
                update.put("exception_info", "购方不存在其他类业务，请核实;");
                return update;
            }

            // Codes starting with "F01" skip the cover-only rule.
            if (!baseBillEntity.getBillCode().startsWith("F01")) {
                //审核项 单据只存在封面，不允许提交 ok
                if (ticketCount <= 0) {
                    update.put("exception_info", "单据只存在封面，不允许提交;");
                    return update;
                }
            }
        } else if ("expensesBill".equals(baseBillEntity.getBillTypeCode())) {
            JSONObject orgInfo = null;

            if (ValidatorUtil.isNotEmpty(baseBillEntity.getBillCode())) {
                // 审核项 查询公司不存在 异常 ok
                Pattern pattern = Pattern.compile("^([A-Z]{2}|[A-Z]{4})\\d{4}\\w{3}(\\d{7}|\\d{6}M)$");
                Matcher matcher = pattern.matcher(baseBillEntity.getBillCode());

                if (matcher.find()) {
                    String companyNo = matcher.group(1);

                    Map<String, String> params = new HashMap<>();
                    params.put("companyNo", companyNo);
                    params.put("withExtendParams", "extensions");
                    JSONArray orgs = orgUtils.getOrgs(baseBillEntity.getTenantId(), params);

                    if (ValidatorUtil.isNotEmpty(orgs)) {
                        orgInfo = orgs.getJSONObject(0);
                    }
                }
            }

            if (ValidatorUtil.isEmpty(orgInfo)) {
                update.put("exception_info", "购方公司不存在，请核实单据或扫描信息是否正确;");
                return update;
            }

            if (!verifyUtils.checkCurrentUserOrg(baseBillEntity.getTenantId(), baseBillEntity.getPurchaserTaxNo(),
                    baseBillEntity.getPurchaserNo(), baseBillEntity.getCreateUserId())) {
                update.put("exception_info", "所扫单据非本账号所属公司单据，请核实;");
                return update;
            }

            JSONArray exts = orgInfo.getJSONArray("extensions");
            boolean flag = true;

            if (ValidatorUtil.isNotEmpty(exts)) {
                for (int j = 0; j < exts.size(); j++) {
                    JSONObject ext = exts.getJSONObject(j);
                    if ("billEntityCode".equals(ext.getString("extensionKey"))
                            && ext.getString("extensionValue").contains("expensesBill")) {
                        flag = false;
                        break;
                    }
                }
            }

            if (flag) {
                //审核项 购方没有费用类业务 异常
                update.put("exception_info", "购方不存在费用类业务，请核实;");
                return update;
            }

            // Codes with a D01 to D08 segment, such as "AB1234D051234567", may hold no tickets
            // other than ticketAttachment; "AB1234D091234567" is not matched. The count comes from
            // countNotEqTicket, not from VAT invoices alone.
            if (baseBillEntity.getBillCode().matches("^(\\w{2}|\\w{4})\\d{4}D0[1-8](\\d{7}|\\d{6}M)$")) {
                int ticketInvoiceCount = ticketService.countNotEqTicket(
                        baseBillEntity.getTenantId(), baseBillEntity.getBillCode(), "ticketAttachment");
                if (ticketInvoiceCount > 0) {
                    update.put("exception_info", "此单据下不可存在发票，请核实并删除;");
                    return update;
                }
            }

            // Applied to every expenses bill that passed the earlier rules, whatever its code.
            if (ticketCount <= 0) {//审核项 单据只存在封面，不允许提交 ok
                update.put("exception_info", "单据只存在封面，不允许提交;");
                return update;
            }
        }

        return update;
    }
}
