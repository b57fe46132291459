/*
 * Adds exception and warning text for a single ticket to the caller's two StringBuffers and writes
 * status fields into updateJson. customHandle resets reserved2 to the NO code and routes by the
 * ticket's bill_entity_code to a purchase, bank or expenses rule set. It then runs the form/other
 * field check on every routed ticket. The rule sets share checkStatus for verification state and
 * use OpenapiWilmarUtils and CompanyUtils for purchaser and supplier lookups. reserved2 is
 * switched to the YES code on status, relation and missing-field failures, and a later step can
 * overwrite the value an earlier one set.
 */
package com.calnelor.elephant.image.core.expand.excewarn;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.system.paas.CompanyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Dispatch(tenantCode = "wilmar")
@Component
public class WilmarTicketExceWarnService extends DefaultTicketExceWarnService {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    @Autowired
    private CompanyUtils companyUtils;

    @Override
    public void customHandle(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer, StringBuffer warnBuffer, JSONObject updateJson, Map<String, ConfigDictionaryItem> dictionaryMap) {
        // A ticket without a bill entity code is left untouched: reserved2 is not reset and the
        // form/other check is skipped too.
        if (ValidatorUtil.isEmpty(ticketJson.getString("bill_entity_code"))) {
            return;
        }
        String billEntityCode = ticketJson.getString("bill_entity_code");
        // Baseline value. The branch methods and ticketFormAndOther switch it to YES on failure,
        // and checkRelation can set it back to NO.
        updateJson.put("reserved2", YesOrNoEnum.NO.getCode());
        if ("purchaseBill".equals(billEntityCode)) {
            purchaseBill(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, updateJson);
        } else if ("bankBill".equals(billEntityCode)) {
            bankBill(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, updateJson);
        } else if ("expensesBill".equals(billEntityCode)) {
            // Any other entity code, such as otherBill, gets no type-specific rules here and goes
            // straight to the form/other check.
            expensesBill(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, updateJson);
        }

        // 校验 票据-表单和票据-其他
        ticketFormAndOther(ticketJson, ticketCode, updateJson, warnBuffer);

    }

    /**
     * The rules depend on whether the ticket's bill has a cover image. A missing bill_code or a
     * null lookup result takes the no-cover path.
     */
    private void purchaseBill(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer, StringBuffer warnBuffer, JSONObject updateJson) {
        String billCode = ticketJson.getString("bill_code");
        BaseBillEntity billEntity = null;
        if (ValidatorUtil.isNotEmpty(billCode)) {
            billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        }

        if (null != billEntity && billEntity.getImageId() > 0) {
            // With a cover, only ticketInvoice is rejected; every other ticket code passes with no
            // further checks.
            if ("ticketInvoice".equals(ticketCode)) {
                exceBuffer.append("所挂封面为形式发票/普通发票封面，请核实;");
                return;
            }
        } else {
            // Without a cover, only ticketInvoice, ticketSalesList and ticketAttachment are
            // allowed; any other code gets a warning and the method stops.
            if (!"ticketInvoice".equals(ticketCode) && !"ticketSalesList".equals(ticketCode) && !"ticketAttachment".equals(ticketCode)) {
                warnBuffer.append("该类型下不得存在非增值税发票，请核实;");
                return;
            }
            String purchaserTaxNo = StringHelp.safeToString(ticketJson.getString("purchaser_tax_no"));

            // 验证购方是否存在该种类型单证
            if (!"ticketSalesList".equals(ticketCode) && !"ticketAttachment".equals(ticketCode)) {
                boolean flag = openapiWilmarUtils.checkPurchaserBillType(tenantId, purchaserTaxNo, "purchaseBill");
                if (!flag) {
                    exceBuffer.append("购方不应存在该种类型单证，请核实;");
                    return;
                }
            }

            // 验证单证状态
            if (!checkStatus(ticketJson, ticketCode, billEntity, exceBuffer, warnBuffer)) {
                updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
                return;
            }

            // 查询购方是否存在
            if (!"ticketSalesList".equals(ticketCode) && !"ticketAttachment".equals(ticketCode) && ValidatorUtil.isEmpty(ticketJson.getString("purchaser_no"))) {
                JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, ticketJson.getString("purchaser_no"));
                if (ValidatorUtil.isEmpty(companyInfo.get("companyNo"))) {
                    warnBuffer.append("购方不存在，请核实是否为本公司单证;");
                    return;
                } else {
                    updateJson.put("purchaser_no", companyInfo.getString("companyNo"));
                }
            }

            // 验证购销关系
            if (!"ticketSalesList".equals(ticketCode) && !"ticketAttachment".equals(ticketCode)) {
                String sellerTaxNo = ticketJson.getString("seller_tax_no");
                checkRelation(purchaserTaxNo, sellerTaxNo, warnBuffer, updateJson);
            }
        }
    }

    /**
     * Looks the seller up by tax number and passes when any centralUser entry has a companyTaxNo
     * equal to the purchaser's tax number. Each of the three failure paths appends the same
     * warning and sets reserved2 to YES, and a match sets it to NO.
     */
    private void checkRelation(String purchaserTaxNo, String sellerTaxNo, StringBuffer warnBuffer, JSONObject updateJson) {
        JSONObject result = openapiWilmarUtils.getSupplierData(null, sellerTaxNo);
        if (ValidatorUtil.isEmpty(result)) {
            warnBuffer.append("购销方关系不存在，请核实销方是否为本公司销方或是否未配置购销方关系;");
            updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
            return;
        }
        // seller_no is filled from identifierNo even when the relation check then fails.
        if (ValidatorUtil.isNotEmpty(result.getString("identifierNo"))) {
            updateJson.put("seller_no", result.getString("identifierNo"));
        }
        JSONArray centralUsers = result.getJSONArray("centralUser");
        if (ValidatorUtil.isEmpty(centralUsers)) {
            warnBuffer.append("购销方关系不存在，请核实销方是否为本公司销方或是否未配置购销方关系;");
            updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
            return;
        }

        for (int i = 0; i < centralUsers.size(); i++) {
            JSONObject centralUser = centralUsers.getJSONObject(i);
            if (purchaserTaxNo.equals(centralUser.getString("companyTaxNo"))) {
                updateJson.put("reserved2", YesOrNoEnum.NO.getCode());
                return;
            }
        }
        warnBuffer.append("购销方关系不存在，请核实销方是否为本公司销方或是否未配置购销方关系;");
        updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
    }

    private void bankBill(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer, StringBuffer warnBuffer, JSONObject updateJson) {
        String billCode = ticketJson.getString("bill_code");
        BaseBillEntity billEntity = null;
        if (ValidatorUtil.isNotEmpty(billCode)) {
            billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        }

        // A bank bill accepts only ticketInvoice tickets whose invoice_type is the S_INVOICE or
        // SE_INVOICE code, plus ticketSalesList. Anything else is an exception, and no status or
        // purchaser check runs.
        if (("ticketInvoice".equals(ticketCode) && Arrays.asList(InvoiceTypeEnum.S_INVOICE.getCode(), InvoiceTypeEnum.SE_INVOICE.getCode()).contains(ticketJson.getString("invoice_type"))) || ("ticketSalesList".equals(ticketCode))) {
            String purchaserTaxNo = StringHelp.safeToString(ticketJson.getString("purchaser_tax_no"));
            // 验证购方是否存在该种类型单证
            if (!"ticketSalesList".equals(ticketCode)) {
                boolean flag = openapiWilmarUtils.checkPurchaserBillType(tenantId, purchaserTaxNo, "bankBill");
                // Unlike purchaseBill, a failed purchaser type check does not return here, so the
                // status and purchaser lookups still run and further text may be appended.
                if (!flag) {
                    exceBuffer.append("购方不应存在该种类型单证，请核实;");
                }
            }

            // 验证单证状态
            if (!checkStatus(ticketJson, ticketCode, billEntity, exceBuffer, warnBuffer)) {
                updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
                return;
            }

            // 查询购方是否存在
            if (!"ticketSalesList".equals(ticketCode) && ValidatorUtil.isEmpty(ticketJson.getString("purchaser_no"))) {
                JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, ticketJson.getString("purchaser_no"));
                if (ValidatorUtil.isEmpty(companyInfo.get("companyNo"))) {
                    warnBuffer.append("购方不存在，请核实是否为本公司单证;");
                    return;
                } else {
                    updateJson.put("purchaser_no", companyInfo.getString("companyNo"));
                }
            }

        } else {
            exceBuffer.append("发票类型不正确，银行类下不得存在非增值税专用发票的票种，请核实;");
            return;
        }
    }

    /**
     * Expense tickets are checked only for verification status; every ticket code is let through
     * otherwise.
     */
    private void expensesBill(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer, StringBuffer warnBuffer, JSONObject updateJson) {
        String billCode = ticketJson.getString("bill_code");
        BaseBillEntity billEntity = null;
        if (ValidatorUtil.isNotEmpty(billCode)) {
            billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        }

        // 验证单证状态
        if (!checkStatus(ticketJson, ticketCode, billEntity, exceBuffer, warnBuffer)) {
            updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
            return;
        }

    }

    /**
     * Only a ticketInvoice with a non-empty check_status can fail. A status equal to the FAILED
     * code appends the failed-verification warning and returns false. A status matching none of
     * DEFAULT, CHECKING and FAILED leaves checkStr empty and returns true.
     */
    private boolean checkStatus(JSONObject ticketJson, String ticketCode, BaseBillEntity billEntity, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        String checkStr = "";
        if ("ticketInvoice".equals(ticketCode) && ValidatorUtil.isNotEmpty(ticketJson.getInteger("check_status"))) {
            Integer checkStatus = ticketJson.getInteger("check_status");
            if (CheckStatusEnum.DEFAULT.getCode().equals(checkStatus)) {
                checkStr = "单证未验真;";
            } else if (CheckStatusEnum.CHECKING.getCode().equals(checkStatus)) {
                checkStr = "单证验真中;";
            } else if (CheckStatusEnum.FAILED.getCode().equals(checkStatus)) {
                checkStr = "验真失败，请核实数据重新发起验真;";
            }
        }
        if (ValidatorUtil.isNotEmpty(checkStr)) {
            warnBuffer.append(checkStr);
            return false;
        }
        return true;
    }


    /**
     * Applies only to ticketForm and ticketOther. All ten listed fields must be non-empty and the
     * tax-inclusive amount must not be zero. Either failure adds the same warning and sets
     * reserved2 to YES.
     */
    private void ticketFormAndOther(JSONObject ticketJson, String ticketCode, JSONObject updateJson, StringBuffer warnBuffer) {
        if ("ticketForm".equals(ticketCode) || "ticketOther".equals(ticketCode)) {
            if (ValidatorUtil.isEmpty(ticketJson.getString("invoice_no")) || ValidatorUtil.isEmpty(ticketJson.getString("invoice_code")) || ValidatorUtil.isEmpty(ticketJson.getLong("invoice_date")) || ValidatorUtil.isEmpty(ticketJson.getBigDecimal("amount_with_tax")) || ValidatorUtil.isEmpty(ticketJson.getString("currency_type")) || ValidatorUtil.isEmpty(ticketJson.getString("purchaser_no")) || ValidatorUtil.isEmpty(ticketJson.getString("purchaser_tax_no")) || ValidatorUtil.isEmpty(ticketJson.getString("purchaser_name")) || ValidatorUtil.isEmpty(ticketJson.getString("seller_no")) || ValidatorUtil.isEmpty(ticketJson.getString("seller_name"))) {
                warnBuffer.append("形式发票或普通发票必填字段为空;");
                updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
                return;
            }
            BigDecimal amountWithTax = ticketJson.getBigDecimal("amount_with_tax");
            // compareTo ignores scale, so an amount of 0.00 counts as zero just like 0 and
            // triggers the warning.
            if (amountWithTax.compareTo(BigDecimal.ZERO) == 0) {
                warnBuffer.append("形式发票或普通发票必填字段为空;");
                updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
                return;
            }
        }
    }

}
