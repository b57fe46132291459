/*
 * Applies one tenant's exception and warning rules to a scanned ticket record. customHandle reads
 * ticketJson but never writes to it. Blocking messages go to exceBuffer, advisory messages go to
 * warnBuffer, and backfilled fields (org_id, purchaser_no0, seller_no0) and the reserved2 flag go
 * to updateJson. Control branches on bill_entity_code and is_public into a purchase, bank or
 * expense handler, then always ends with the form/other required-field check. reserved2 starts at
 * NO and can be set to YES by a failed status, relation or required-field check; only
 * checkRelation sets it back to NO. Many steps first test exceBuffer for the text 购方不存在, and
 * several of the handlers' own messages contain that text.
 */
package com.calnelor.elephant.wilmar.image.core.expand.excewarn;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.system.paas.CompanyUtils;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;

import java.math.BigDecimal;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 处理异常及警告类
 * <p>
 * 配置租户 wilmar
 *
 */
@Dispatch(tenantCode = "wilmar")
@Component
public class WilmarTicketExceWarnService extends DefaultTicketExceWarnService {

    /**
     * Loads the stored bill for the tenant and bill_code. The purchase, bank and expense handlers
     * look it up first, and purchaseBill's cover-image branch depends on the result.
     */
    @Autowired
    private BaseBillService baseBillService;
    /**
     * Remote lookups. One asks whether a purchaser tax number supports a given bill type
     * ("purchaseBill" or "bankBill"); the other returns supplier master data by seller tax number
     * for checkRelation.
     */
    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;
    /**
     * Resolves a company from the purchaser tax number; its orgId and companyNo are copied into
     * updateJson when purchaser_no0 is empty.
     */
    @Autowired
    private CompanyUtils companyUtils;
    /**
     * Checks whether the scanning user (scan_user_id) may act for the purchaser given by tax
     * number and company number. A failed check is reported only if exceBuffer does not already
     * mention a missing purchaser.
     */
    @Autowired
    private VerifyUtils verifyUtils;

    /**
     * A record with an empty bill_entity_code returns before reserved2 or any other field is
     * written, and it skips the form/other check too. is_public must equal the YES code to choose
     * a public variant; null or any other value chooses the NotPublic variant. An unrecognised
     * bill_entity_code runs no handler but still reaches ticketFormAndOther.
     */
    @Override
    public void customHandle(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer, StringBuffer warnBuffer, JSONObject updateJson) {
        //1.校验能否进入流程 验证真伪
        if (ValidatorUtil.isEmpty(ticketJson.getString("bill_entity_code"))) { // bill_entity_code 为null 不进入流程
            return;
        }
        String billEntityCode = ticketJson.getString("bill_entity_code");
        updateJson.put("reserved2", YesOrNoEnum.NO.getCode()); // 默认可以进入流程
        Integer isPublic = ticketJson.getInteger("is_public");
        if ("purchaseBill".equals(billEntityCode)) { // 采购类
            if (ValidatorUtil.isNotEmpty(isPublic) && YesOrNoEnum.YES.getCode().equals(isPublic)) {
                purchaseBill(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, updateJson);
            } else {
                purchaseBillNotPublic(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, updateJson);
            }
        } else if ("bankBill".equals(billEntityCode)) { // 银行类
            if (ValidatorUtil.isNotEmpty(isPublic) && YesOrNoEnum.YES.getCode().equals(isPublic)) {
                bankBill(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, updateJson);
            } else {
                bankBillNotPublic(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, updateJson);
            }
        } else if ("expensesBill".equals(billEntityCode)) { // 费用类
            expensesBill(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, updateJson);
        }

        // Runs after the handler even when the handler returned early, so form and other tickets
        // are checked under every bill entity. Nothing after it touches reserved2, so a YES set
        // here stays.
        ticketFormAndOther(ticketJson, ticketCode, updateJson, warnBuffer);
    }

    /**
     * Public purchase handling branches on whether bill_code names a stored bill with a cover
     * image (imageId above 0). With a cover, an invoice is rejected and other tickets get only the
     * user check. With no bill, or a bill without a cover, invoices, sales lists and attachments
     * go through the status, backfill and relation steps, while every other ticket code gets only
     * a warning.
     */
    private void purchaseBill(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer,
                              StringBuffer warnBuffer, JSONObject updateJson) {
        String billCode = ticketJson.getString("bill_code");
        BaseBillEntity billEntity = null;
        if (ValidatorUtil.isNotEmpty(billCode)) {
            billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        } // 有报账单信息 获取报账单与发票对比

        // 2.校验发票 有报账单信息，且报账单存在封面
        // 报账单 封面图片ID大于0表示有封面
        if (null != billEntity && billEntity.getImageId() > 0L) {
            //发票封面
            if ("ticketInvoice".equals(ticketCode)) {
                exceBuffer.append("该发票类型不应存在封面，请核实;");
                return;
            }
            // 校验账号组织信息
            Long userId = ticketJson.getLong("scan_user_id");
            // If exceBuffer already contains 购方不存在, a failed user check adds nothing and the
            // handler goes on.
            if (!verifyUtils.checkCurrentUserOrg(tenantId, StringHelp.safeToString(ticketJson.getString("purchaser_tax_no0")),
                    StringHelp.safeToString(ticketJson.getString("purchaser_no0")), userId) &&
                    exceBuffer.indexOf("购方不存在") == -1) {
                exceBuffer.append("该账号没有购方公司权限，请联系管理员;");
                return;
            }
        } else {    // 发票不存在且未匹配对应的报账单时
            // Sales lists and attachments skip the user, bill-type, backfill and relation steps
            // below. They only pass through checkStatus, which cannot fail for them because it
            // looks only at ticketInvoice.
            if ("ticketInvoice".equals(ticketCode) || "ticketSalesList".equals(ticketCode) || "ticketAttachment".equals(ticketCode)) {
                // 3.校验购方信息
                String purchaserTaxNo = StringHelp.safeToString(ticketJson.getString("purchaser_tax_no0"));
                if (!"ticketSalesList".equals(ticketCode) && !"ticketAttachment".equals(ticketCode)) {
                    // 校验账号组织信息
                    Long userId = ticketJson.getLong("scan_user_id");
                    if (!verifyUtils.checkCurrentUserOrg(tenantId, purchaserTaxNo,
                            StringHelp.safeToString(ticketJson.getString("purchaser_no0")), userId) &&
                            exceBuffer.indexOf("购方不存在") == -1) {
                        exceBuffer.append("该账号没有购方公司权限，请联系管理员;");
                        return;
                    }
                    // 检验购方公司 不允许录入非采购类
                    if (!openapiWilmarUtils.checkPurchaserBillType(tenantId, purchaserTaxNo, "purchaseBill") &&
                            exceBuffer.indexOf("购方不存在") == -1) {
                        // This message itself contains 购方不存在, so any later indexOf test on
                        // exceBuffer would match it.
                        exceBuffer.append("购方不存在采购类业务，请核实;");
                        return;
                    }
                }
                //校验发票状态
                if (!checkStatus(ticketJson, ticketCode, billEntity, exceBuffer, warnBuffer)) {
                    // A failed status stops the handler before backfill and the relation check, so
                    // checkRelation cannot reset this YES to NO.
                    updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
                    return;
                }
                // 购方单位编号为空时 根据购方税号获取公司信息，回填组织及单位编号
                if (!"ticketSalesList".equals(ticketCode) && !"ticketAttachment".equals(ticketCode)
                        && exceBuffer.indexOf("购方不存在") == -1 &&
                        ValidatorUtil.isEmpty(ticketJson.getString("purchaser_no0"))) {
                    // Runs only for invoices with an empty purchaser_no0. org_id is written before
                    // companyNo is tested, so a company that has an orgId but no companyNo still
                    // updates org_id while the handler warns and returns, skipping checkRelation.
                    JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, purchaserTaxNo);
                    if (!ValidatorUtil.isNotEmpty(companyInfo)) {
                        warnBuffer.append("购方税号不存在，请核实发票或扫描信息是否正确;");
                        return;
                    }
                    if(ValidatorUtil.isNotEmpty(companyInfo.getLong("orgId"))){
                        updateJson.put("org_id",companyInfo.getLong("orgId"));
                    }
                    if (!ValidatorUtil.isNotEmpty(companyInfo.getString("companyNo"))) {
                        warnBuffer.append("购方税号不存在，请核实发票或扫描信息是否正确;");
                        return;
                    }
                    updateJson.put("purchaser_no0", companyInfo.getString("companyNo"));
                }
                // 4.购销方关系校验  没有报账单信息时才校验购销方关系
                if (!"ticketSalesList".equals(ticketCode) && !"ticketAttachment".equals(ticketCode)) {
                    // Reached only by invoices here, because the surrounding branch admits only
                    // invoices, sales lists and attachments.
                    checkRelation(purchaserTaxNo, ticketJson.getString("seller_tax_no0"), warnBuffer, updateJson);
                }
            } else {
                // ticketForm and ticketOther end up here; they still get the required-field check
                // from customHandle afterwards.
                warnBuffer.append("该类型下不得存在非增值税发票，请核实;");
            }
        }
    }

    /**
     * Non-public purchase handling uses the same user, bill-type and backfill steps as the
     * no-cover branch of purchaseBill. It has no bill lookup and no checkStatus, and its backfill
     * warnings use the 购方不存在 wording. Unlike purchaseBill, it never rejects a ticket code.
     */
    private void purchaseBillNotPublic(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer,
                                       StringBuffer warnBuffer, JSONObject updateJson) {
        // 3.校验购方信息
        String purchaserTaxNo = StringHelp.safeToString(ticketJson.getString("purchaser_tax_no0"));
        if (!"ticketSalesList".equals(ticketCode) && !"ticketAttachment".equals(ticketCode)) {
            // 校验账号组织信息
            Long userId = ticketJson.getLong("scan_user_id");
            if (!verifyUtils.checkCurrentUserOrg(tenantId, purchaserTaxNo,
                    StringHelp.safeToString(ticketJson.getString("purchaser_no0")), userId) &&
                    exceBuffer.indexOf("购方不存在") == -1) {
                exceBuffer.append("该账号没有购方公司权限，请联系管理员;");
                return;
            }
            // 检验购方公司 不允许录入非采购类
            if (!openapiWilmarUtils.checkPurchaserBillType(tenantId, purchaserTaxNo, "purchaseBill") &&
                    exceBuffer.indexOf("购方不存在") == -1) {
                exceBuffer.append("购方不存在采购类业务，请核实;");
                return;
            }
        }

        // 购方单位编号为空时 根据购方税号获取公司信息，回填组织及单位编号
        if (!"ticketSalesList".equals(ticketCode) && !"ticketAttachment".equals(ticketCode) && exceBuffer.indexOf("购方不存在") == -1 &&
                ValidatorUtil.isEmpty(ticketJson.getString("purchaser_no0"))) {
            JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, purchaserTaxNo);
            if (!ValidatorUtil.isNotEmpty(companyInfo)) {
                warnBuffer.append("购方不存在，请核实发票或扫描信息是否正确;");
                return;
            }
            if(ValidatorUtil.isNotEmpty(companyInfo.getLong("orgId"))){
                updateJson.put("org_id",companyInfo.getLong("orgId"));
            }
            if (!ValidatorUtil.isNotEmpty(companyInfo.getString("companyNo"))) {
                warnBuffer.append("购方不存在，请核实发票或扫描信息是否正确;");
                return;
            }
            updateJson.put("purchaser_no0", companyInfo.getString("companyNo"));
        }

        // 4.购销方关系校验
        if (! ("ticketSalesList".equals(ticketCode) || "ticketAttachment".equals(ticketCode)
                || "ticketForm".equals(ticketCode) || "ticketOther".equals(ticketCode))) {
            // Runs for every ticket code except sales lists, attachments, form and other tickets.
            // For example, a ticketInvoice whose supplier is found but has no matching central
            // user ends with reserved2 YES.
            checkRelation(purchaserTaxNo, ticketJson.getString("seller_tax_no0"), warnBuffer, updateJson);
        }
    }

    /**
     * Looks up the supplier by seller tax number alone (the first argument is null) and searches
     * its centralUser list for an entry whose companyTaxNo equals purchaserTaxNo exactly. Every
     * path ends by writing reserved2: NO on a match, or YES with the same warning when the
     * supplier, its list or a match is missing. purchaserTaxNo is the receiver of equals, and
     * callers pass it through StringHelp.safeToString.
     */
    private void checkRelation(String purchaserTaxNo, String sellerTaxNo, StringBuffer warnBuffer, JSONObject updateJson) {
        // 购销方关系校验
        JSONObject result = openapiWilmarUtils.getSupplierData(null,sellerTaxNo);
        if (ValidatorUtil.isEmpty(result)) { // supplier为空,告警
            warnBuffer.append("购销方关系不存在，请核实供应商主数据;");
            updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
            return;
        }
        if(ValidatorUtil.isNotEmpty(result.getString("identifierNo"))){
            // seller_no0 is backfilled even when the relation check fails afterwards.
            updateJson.put("seller_no0",result.getString("identifierNo")); //供应商编号回填
        }
        JSONArray centralUsers = result.getJSONArray("centralUser");
        if (ValidatorUtil.isEmpty(centralUsers)) {
            warnBuffer.append("购销方关系不存在，请核实供应商主数据;");
            updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
            return;
        }
        // Example: with purchaserTaxNo A and entries whose companyTaxNo are B then A, the loop
        // stops at the second entry and sets NO. With only B, the loop ends and the warning below
        // is added.
        for (int i = 0; i < centralUsers.size(); i++) {
            JSONObject centralUser = centralUsers.getJSONObject(i);
            // 有购销方关系存在时，可以进入流程，不告警
            if (purchaserTaxNo.equals(centralUser.getString("companyTaxNo"))) {
                updateJson.put("reserved2", YesOrNoEnum.NO.getCode());
                return;
            }
        }
        warnBuffer.append("购销方关系不存在，请核实供应商主数据;");
        updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
    }

    /**
     * Public bank handling accepts only invoices whose invoice_type is S_INVOICE or SE_INVOICE,
     * plus sales lists and attachments. Anything else, including invoices of other types, gets a
     * blocking message. Bank bills get no relation check, so reserved2 changes here only when the
     * status check fails.
     */
    private void bankBill(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer,
                          StringBuffer warnBuffer, JSONObject updateJson) {
        String billCode = ticketJson.getString("bill_code");
        BaseBillEntity billEntity = null;
        if (ValidatorUtil.isNotEmpty(billCode)) {
            billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        } // 有报账单信息 获取报账单与发票对比

        // 只允许录入指定类型的发票及销货清单、附件
        if (("ticketInvoice".equals(ticketCode)
                && Arrays.asList(InvoiceTypeEnum.S_INVOICE.getCode(),InvoiceTypeEnum.SE_INVOICE.getCode())
                .contains(ticketJson.getString("invoice_type")))
                || Arrays.asList("ticketSalesList","ticketAttachment").contains(ticketCode)) {
            String purchaserTaxNo = StringHelp.safeToString(ticketJson.getString("purchaser_tax_no0"));
            if (!Arrays.asList("ticketSalesList","ticketAttachment").contains(ticketCode)) {
                // 校验账号组织信息
                Long userId = ticketJson.getLong("scan_user_id");
                if (!verifyUtils.checkCurrentUserOrg(tenantId, purchaserTaxNo,
                        StringHelp.safeToString(ticketJson.getString("purchaser_no0")), userId) &&
                        exceBuffer.indexOf("购方不存在") == -1) {
                    exceBuffer.append("该账号没有购方公司权限，请联系管理员;");
                    return;
                }
                // 检验购方公司 不允许录入非银行类
                if (!openapiWilmarUtils.checkPurchaserBillType(tenantId, purchaserTaxNo, "bankBill") &&
                        exceBuffer.indexOf("购方不存在") == -1) {
                    // Unlike the purchase handlers, this does not return, so checkStatus still
                    // runs. Because the message contains 购方不存在, the backfill test below then
                    // matches it and backfill is skipped.
                    exceBuffer.append("购方不存在银行类业务，请核实;");
                }
            }

            //校验发票状态
            if (!checkStatus(ticketJson, ticketCode, billEntity, exceBuffer, warnBuffer)) {
                // Stops before backfill, so a ticket whose status check fails keeps an empty
                // purchaser_no0.
                updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
                return;
            }

            // 购方单位编号为空时 根据购方税号获取公司信息，回填组织及单位编号
            if (!Arrays.asList("ticketSalesList","ticketAttachment").contains(ticketCode)&&
                    ValidatorUtil.isEmpty(ticketJson.getString("purchaser_no0")) && exceBuffer.indexOf("购方不存在") == -1) {
                // Only invoices with an empty purchaser_no0 and no 购方不存在 in exceBuffer get here;
                // as in the purchase path, org_id can be written before the companyNo test fails.
                JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, purchaserTaxNo);
                if (!ValidatorUtil.isNotEmpty(companyInfo)) {
                    warnBuffer.append("购方税号不存在，请核实发票或扫描信息是否正确;");
                    return;
                }
                if(ValidatorUtil.isNotEmpty(companyInfo.getLong("orgId"))){
                    updateJson.put("org_id",companyInfo.getLong("orgId"));
                }
                if (!ValidatorUtil.isNotEmpty(companyInfo.getString("companyNo"))) {
                    warnBuffer.append("购方税号不存在，请核实发票或扫描信息是否正确;");
                    return;
                }
                updateJson.put("purchaser_no0", companyInfo.getString("companyNo"));
            }
        } else {
            exceBuffer.append("银行类下不得存在非增值税专用发票，请核实;");
        }
    }

    /**
     * Same as bankBill but without the bill lookup and checkStatus, so the status never changes
     * reserved2 here. Its backfill warnings use the 购方不存在 wording.
     */
    private void bankBillNotPublic(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer,
                          StringBuffer warnBuffer, JSONObject updateJson) {
        // 只允许录入指定类型的发票及销货清单、附件
        if (("ticketInvoice".equals(ticketCode)
                && Arrays.asList(InvoiceTypeEnum.S_INVOICE.getCode(),InvoiceTypeEnum.SE_INVOICE.getCode())
                .contains(ticketJson.getString("invoice_type")))

                ||Arrays.asList("ticketSalesList","ticketAttachment").contains(ticketCode)) {

            String purchaserTaxNo = StringHelp.safeToString(ticketJson.getString("purchaser_tax_no0"));
            if (!Arrays.asList("ticketSalesList","ticketAttachment").contains(ticketCode)) {
                // 校验账号组织信息
                Long userId = ticketJson.getLong("scan_user_id");
                if (!verifyUtils.checkCurrentUserOrg(tenantId, purchaserTaxNo,
                        StringHelp.safeToString(ticketJson.getString("purchaser_no0")), userId) &&
                        exceBuffer.indexOf("购方不存在") == -1) {
                    exceBuffer.append("该账号没有购方公司权限，请联系管理员;");
                    return;
                }
                // 检验购方公司 不允许录入非银行类
                if (!openapiWilmarUtils.checkPurchaserBillType(tenantId, purchaserTaxNo, "bankBill") &&
                        exceBuffer.indexOf("购方不存在") == -1) {
                    // No return follows, so this message blocks the backfill below through its
                    // 购方不存在 text.
                    exceBuffer.append("购方不存在银行类业务，请核实;");
                }
            }

            // 购方单位编号为空时 根据购方税号获取公司信息，回填组织及单位编号
            if (!Arrays.asList("ticketSalesList","ticketAttachment").contains(ticketCode)&&
                    ValidatorUtil.isEmpty(ticketJson.getString("purchaser_no0")) && exceBuffer.indexOf("购方不存在") == -1) {
                JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, purchaserTaxNo);
                if (!ValidatorUtil.isNotEmpty(companyInfo)) {
                    warnBuffer.append("购方不存在，请核实发票或扫描信息是否正确;");
                    return;
                }
                if(ValidatorUtil.isNotEmpty(companyInfo.getLong("orgId"))){
                    updateJson.put("org_id",companyInfo.getLong("orgId"));
                }
                if (!ValidatorUtil.isNotEmpty(companyInfo.getString("companyNo"))) {
                    warnBuffer.append("购方不存在，请核实发票或扫描信息是否正确;");
                    return;
                }
                updateJson.put("purchaser_no0", companyInfo.getString("companyNo"));
            }
        } else {
            exceBuffer.append("银行类下不得存在非增值税专用发票，请核实;");
        }
    }

    /**
     * Expense handling accepts every ticket code. Only invoices get the user check and the
     * purchaser tax-number match against the stored bill. Every code then passes through
     * checkStatus, which can fail only for invoices.
     */
    private void expensesBill(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer,
                          StringBuffer warnBuffer, JSONObject updateJson) {
        String billCode = ticketJson.getString("bill_code");
        BaseBillEntity billEntity = null;
        if (ValidatorUtil.isNotEmpty(billCode)) {
            billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        } // 有报账单信息 获取报账单与发票对比

        // 发票需校验购方税号与报账单是否一致
        if ("ticketInvoice".equals(ticketCode)) {
             // 校验账号组织信息
            Long userId = ticketJson.getLong("scan_user_id");
            if (!verifyUtils.checkCurrentUserOrg(tenantId, StringHelp.safeToString(ticketJson.getString("purchaser_tax_no0")),
                    StringHelp.safeToString(ticketJson.getString("purchaser_no0")), userId) &&
                    exceBuffer.indexOf("购方不存在") == -1) {
                exceBuffer.append("该账号没有购方公司权限，请联系管理员;");
                return;
            }
            // 单号以 M 结尾的报账单不校验
            if (!billCode.endsWith("M") && !billEntity.getPurchaserTaxNo().equals(ticketJson.getString("purchaser_tax_no0"))) {
                // Bill codes ending in M skip this match. Otherwise the stored bill's purchaser
                // tax number must equal purchaser_tax_no0 exactly (String.equals), so a difference
                // in case or spacing rejects the invoice.
                exceBuffer.append("该发票不属于本公司报账单，请核实;");
                return;
            }
        }

        // 校验发票状态
        if (!checkStatus(ticketJson, ticketCode, billEntity, exceBuffer, warnBuffer)) {
            // The same flag is set for a failed status under every bill entity.
            updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
            return;
        }
    }

    /**
     * Returns false only for a ticketInvoice whose non-null check_status equals DEFAULT, CHECKING
     * or FAILED, and only after appending the matching warning. Any other status, a null status or
     * any other ticket code returns true. The warning goes to warnBuffer, not exceBuffer; setting
     * reserved2 is left to the caller.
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
                // check_remark is appended right after the prefix with no trailing ';', unlike the
                // other two texts, so the next warning starts right after it.
                checkStr = "验真失败，失败原因：" + StringHelp.safeToString(ticketJson.getString("check_remark"));
            }
        }

        // checkStr starts empty, so it is non-empty only when one of the three status branches
        // above matched.
        if (ValidatorUtil.isNotEmpty(checkStr)) {
            warnBuffer.append(checkStr);
            return false;
        }

        return true;
    }

    /**
     * Only ticketForm and ticketOther are checked. If any of the ten listed fields is empty, or
     * amount_with_tax equals zero, the same warning is added and reserved2 is set to YES; nothing
     * else in updateJson is touched.
     */
    private void ticketFormAndOther (JSONObject ticketJson, String ticketCode, JSONObject updateJson, StringBuffer warnBuffer) {
        //3.校验形式发票和other类型发票 是否填写必填字段
        if ("ticketForm".equals(ticketCode) || "ticketOther".equals(ticketCode)) {
            // 4.必填字段为空或含税金额为0时告警
            if (ValidatorUtil.isEmpty(ticketJson.getString("invoice_no0")) || ValidatorUtil.isEmpty(ticketJson.getString("invoice_code0"))
                    || ValidatorUtil.isEmpty(ticketJson.getLong("invoice_date0")) || ValidatorUtil.isEmpty(ticketJson.getBigDecimal("amount_with_tax"))
                    || ValidatorUtil.isEmpty(ticketJson.getString("currency_type"))
                    || ValidatorUtil.isEmpty(ticketJson.getString("purchaser_no0")) || ValidatorUtil.isEmpty(ticketJson.getString("purchaser_tax_no0"))
                    || ValidatorUtil.isEmpty(ticketJson.getString("purchaser_name0")) || ValidatorUtil.isEmpty(ticketJson.getString("seller_no0"))
                    || ValidatorUtil.isEmpty(ticketJson.getString("seller_name0"))) {
                warnBuffer.append("形式发票或普通发票必填字段为空;");
                updateJson.put("reserved2", YesOrNoEnum.YES.getCode()); //形式发票或其他发票必填字段为空 不推送
            } else {
                // Reached only when amount_with_tax passed the emptiness test, so it is not null
                // here. compareTo ignores scale: 0, 0.0 and 0.00 all count as zero, while negative
                // amounts pass.
                BigDecimal amountWithTax = ticketJson.getBigDecimal("amount_with_tax");
                if (amountWithTax.compareTo(BigDecimal.ZERO) == 0) {
                    warnBuffer.append("形式发票或普通发票必填字段为空;");
                    updateJson.put("reserved2", YesOrNoEnum.YES.getCode());
                }
            }
        }
    }
}
