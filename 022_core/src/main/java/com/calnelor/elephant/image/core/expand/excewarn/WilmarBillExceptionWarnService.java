/*
 * Builds the exception and warning text for one bill. check runs the inherited check first. It
 * then runs a rule set chosen by bill type in checkBillExceptionAndWarning and merges both results
 * into the parent's JSON object under exception_info and warning_info. The rules read ticket
 * counts from TicketService. For otherBill and expensesBill, they also look up the purchasing
 * organization through OrgUtils, using a company code cut out of the bill code. Each rule returns
 * at its first failure, so a bill gets at most one new message per check.
 */
package com.calnelor.elephant.image.core.expand.excewarn;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Dispatch(tenantCode = "wilmar")
@Component
public class WilmarBillExceptionWarnService extends DefaultBillExeptionWarnService {

    @Autowired
    private TicketService ticketService;

    @Autowired
    private OrgUtils orgUtils;

    @Override
    public JSONObject check(BaseBillEntity baseBillEntity) {
        // The parent's result object is reused as the return value: its other keys pass through
        // unchanged, and only the two message keys are rewritten at the end.
        JSONObject superCheck = super.check(baseBillEntity);
        StringBuilder exceptionBuilder = new StringBuilder();
        StringBuilder warning = new StringBuilder();
        if (superCheck.containsKey("exception_info")) {
            // Text is copied only when the parent's value is not empty, so the merged field
            // carries over the parent's message.
            if (!StringHelp.safeIsEmpty(superCheck.get("exception_info"))) {
                exceptionBuilder.append(superCheck.getString("exception_info"));
            }
        }
        // Same rule as for exceptions: a parent warning that is present but empty adds nothing to
        // the builder.
        if (superCheck.containsKey("warning_info")) {
            if (!StringHelp.safeIsEmpty(superCheck.get("warning_info"))) {
                warning.append(superCheck.getString("warning_info"));
            }
        }

        // The type-specific result holds at most one of the two keys, because every put in
        // checkBillExceptionAndWarning is followed by a return.
        JSONObject checkBillExceptionAndWarning = checkBillExceptionAndWarning(baseBillEntity);
        if (checkBillExceptionAndWarning.containsKey("exception_info")) {
            // Exception text is appended only when that result has no warning text. Since the two
            // keys never appear together, any type-specific exception lands after the parent's
            // text, so parent A; plus rule B; gives A;B;.
            if (StringHelp.safeIsEmpty(checkBillExceptionAndWarning.get("warning_info"))) {
                exceptionBuilder.append(checkBillExceptionAndWarning.getString("exception_info"));
            }
        }
        if (checkBillExceptionAndWarning.containsKey("warning_info")) {
            if (!StringHelp.safeIsEmpty(checkBillExceptionAndWarning.get("warning_info"))) {
                warning.append(checkBillExceptionAndWarning.getString("warning_info"));
            }
        }
        // Both keys are always written back, as empty strings when neither source supplied text,
        // so a caller finds them even for a bill that passes.
        superCheck.put("exception_info", exceptionBuilder.toString());
        superCheck.put("warning_info", warning.toString());
        return superCheck;
    }

    /**
     * Returns an empty object when the bill passes every rule or its type code is none of
     * purchaseBill, bankBill, otherBill and expensesBill.
     */
    private JSONObject checkBillExceptionAndWarning(BaseBillEntity baseBillEntity) {
        JSONObject update = new JSONObject();
        // Counted once up front and reused by the purchaseBill, otherBill and expensesBill
        // branches; the bankBill branch does not look at it.
        int ticketCount = ticketService.ticketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode(), "");
        if ("purchaseBill".equals(baseBillEntity.getBillTypeCode())) {
            // 若有封面存在增值税发票
            if (baseBillEntity.getImageId() > 0) {
                if (ticketCount <= 0) {
                    update.put("exception_info", "单据只存在封面，不允许提交，请补扫单证;");
                    return update;
                }
                // This second count is limited to the ticketInvoice code and is reached only when
                // the bill already has at least one ticket.
                int ticketInvoiceCount = ticketService.ticketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode(), "ticketInvoice");
                if (ticketInvoiceCount > 0) {
                    update.put("exception_info", "单据下存在增值税发票，请核实;");
                    return update;
                }
            } else {
                // 没有封面验证是否存在增值税发票
                int ticketInvoiceCount = ticketService.ticketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode(), "ticketInvoice");
                // Without a cover, only a bill that has tickets but none of type ticketInvoice
                // fails. A bill with no tickets at all, or with at least one ticketInvoice, passes
                // this branch.
                if (ticketCount > 0 && ticketInvoiceCount == 0) {
                    update.put("exception_info", "请补扫封面;");
                    return update;
                }
            }
        } else if ("bankBill".equals(baseBillEntity.getBillTypeCode())) { // 校验银行类单据
            // 验证是否存在封面
            if (baseBillEntity.getImageId() > 0) {
                // A bank bill fails whenever it has a cover image, whatever its ticket count.
                update.put("exception_info", "银行类下不得存在封面，请核实;");
                return update;
            }
        } else if ("otherBill".equals(baseBillEntity.getBillTypeCode())) { //校验其他类单据
            // 根据公司编码验证购方信息是否存在
            JSONObject orgInfo = null;
            if (ValidatorUtil.isNotEmpty(baseBillEntity.getBillCode())) {
                // The lazy prefix lets the group take the last four capitals when the code ends in
                // four, otherwise the last two. PO0001ABCD yields ABCD and PO0001XYZ yields YZ. A
                // code ending in fewer than two capitals does not match, leaves orgInfo null and
                // fails below.
                Pattern pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
                Matcher matcher = pattern.matcher(baseBillEntity.getBillCode());
                if (matcher.find()) {
                    String companyNo = matcher.group(1);
                    Map<String, String> params = new HashMap<>();
                    params.put("companyNo", companyNo);
                    params.put("withExtendParams", "extensions");
                    JSONArray orgs = orgUtils.getOrgs(baseBillEntity.getTenantId(), params);
                    if (ValidatorUtil.isNotEmpty(orgs)) {
                        // Only the first organization returned is used, even if several share the
                        // company number.
                        orgInfo = orgs.getJSONObject(0);
                    }
                }
            }
            if (ValidatorUtil.isEmpty(orgInfo)) {
                update.put("exception_info", "购方不存在，请核实是否为本公司业务单据;");
                return update;
            } else {
                JSONArray exts = orgInfo.getJSONArray("extensions");
                // The check passes only if some extension with key billEntityCode has a value that
                // contains otherBill as a substring. Missing or empty extensions leave flag true,
                // and the bill fails.
                boolean flag = true;
                if (ValidatorUtil.isNotEmpty(exts)) {
                    for (int j = 0; j < exts.size(); j++) {
                        JSONObject ext = exts.getJSONObject(j);
                        if ("billEntityCode".equals(ext.getString("extensionKey"))) {
                            if (ext.getString("extensionValue").contains("otherBill")) {
                                flag = false;
                                break;
                            }
                        }
                    }
                }
                if (flag) {
                    update.put("exception_info", "购方不应存在该种类型单据，请核实;");
                    return update;
                }
            }

            // 校验单证数量
            if (ticketCount <= 0) {
                // Reached only after both purchaser checks pass, so a ticket count is reported
                // only for bills whose purchaser is valid.
                update.put("exception_info", "单据下缺失单证请补扫单证;");
                return update;
            }

        } else if ("expensesBill".equals(baseBillEntity.getBillTypeCode())) {
            // 根据公司编码验证购方信息是否存在
            JSONObject orgInfo = null;
            if (ValidatorUtil.isNotEmpty(baseBillEntity.getBillCode())) {
                // Group 1 is the leading two or four capitals. AB2023XYZ1234567 yields AB. For
                // ABCD2023XYZ123456M the two-letter option fails on CD where digits are expected,
                // so the match backtracks to ABCD.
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
                update.put("exception_info", "购方不存在，请核实是否为本公司业务单据;");
                return update;
            } else {
                JSONArray exts = orgInfo.getJSONArray("extensions");
                boolean flag = true;
                if (ValidatorUtil.isNotEmpty(exts)) {
                    for (int j = 0; j < exts.size(); j++) {
                        JSONObject ext = exts.getJSONObject(j);
                        if ("billEntityCode".equals(ext.getString("extensionKey"))) {
                            if (ext.getString("extensionValue").contains("expensesBill")) {
                                flag = false;
                                break;
                            }
                        }
                    }
                }
                if (flag) {
                    update.put("exception_info", "购方不应存在该种类型单据，请核实;");
                    return update;
                }
            }

            // 单据编码匹配该格式时，单据下不得存在单证
            boolean feeFlag = baseBillEntity.getBillCode().matches("^(\\w{2}|\\w{4})\\d{4}D0[1-8](\\d{7}|\\d{6}M)$");
            if (feeFlag && ticketCount > 0) {
                update.put("exception_info", "此单据下不可存在单证，请核实并删除单证;");
                return update;
            }

            // 校验其他单据单证数量
            if (!feeFlag && ticketCount <= 0) {
                // Bills outside the fee pattern that have no tickets get only a warning, not an
                // exception, so exception_info stays empty for them.
                update.put("warning_info", "封面下无单证，请补扫单证;");
                return update;
            }
        }
        return update;
    }
}
