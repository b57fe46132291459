/*
 * Validates invoice tickets held as fastjson JSONObjects and reports problems as messages.
 * checkTicketException reads each field, applies format rules chosen by invoice type and returns a
 * JSONObject keyed by field code. Its last step looks up the ticket's bill through
 * CompareBaseBillService to compare purchaser tax numbers. customHandle runs checkStatus, which
 * finds the dictionary item for the ticket's invoice type, loading the dictionary when none is
 * passed in, and appends a verification-status message to the caller's exception buffer.
 * checkInvoiceStatus appends void or red-reversal notices to the caller's warning buffer.
 */
package com.calnelor.elephant.image.core.expand.compare.excewarn;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Dispatch(isDefault = true)
@Component
public class DefaultCompareTicketExceWarnService {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private CompareBaseBillService baseBillService;


    /**
     * Lower bound for the ticket's invoice date value; checkTicketException reports any smaller
     * value as a non-compliant date.
     */
    public static final long YEAR_2000 = 946656000000L;

    /**
     * 客户自定义处理
     *
     * @param tenantId  租户
     * @param ticketJson  单证
     * @param ticketCode  单证类别
     * @param exceBuffer  异常
     * @param warnBuffer  预警
     * @param updateJson  更新
     * @param dictionaryMap 校验内容字典
     */
    public void customHandle(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer,
        StringBuffer warnBuffer, JSONObject updateJson, Map<String, ConfigDictionaryItem> dictionaryMap) {
        logger.debug("执行了默认的租户校验单证自定义异常预警：【tenantId:{}, ticketCode:{}】", tenantId, ticketCode);
        // The default handling is only the verification-status check; passing a null dictionaryMap
        // makes checkStatus query the dictionary itself for each call.
        checkStatus(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, dictionaryMap);
    }

    /**
     * Returns field code to message; an empty object means no problem was found or the ticket is
     * null. A later put under the same field code replaces an earlier message, so each field
     * reports at most one problem.
     */
    public JSONObject checkTicketException(Long tenantId, JSONObject ticket) {
        JSONObject result = new JSONObject();
        if (ticket == null) {
            return result;
        }
        //单证重复
        if (YesOrNoEnum.YES.getCode().equals(ticket.getInteger(EntityMeta.Ticket.IS_REPEAT.code()))) {
            // The duplicate flag is recorded for every ticket code, before the non-invoice early
            // return below.
            result.put("is_repeat", "单证重复");
        }
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        //非发票暂不处理
        if (!EntityMeta.CompareTicketInvoice.code().equals(ticketCode)) {
            // Tickets that are not invoices come back holding at most the duplicate entry.
            return result;
        }
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        //发票号码
        String invoiceNo = ticket.getString(EntityMeta.Ticket.INVOICE_NO.code());
        // The invoice type picks the number rule: QC or QS need exactly 20 digits, CD takes 8 or 9
        // digits, and every other type, including a null type, needs exactly 8. For example,
        // "12345678" passes for a CD type but fails for QC.
        if (ValidatorUtil.isEmpty(invoiceNo)) {
            result.put(EntityMeta.Ticket.INVOICE_NO.code(), "发票号码不可为空;");
        } else if (Arrays.asList(InvoiceType.QC.getCode(), InvoiceType.QS.getCode()).contains(invoiceType)) {
            //全电票
            if (!invoiceNo.matches("^[0-9]{20}$")) {
                result
                    .put(EntityMeta.Ticket.INVOICE_NO.code(), "发票号码[" + invoiceNo + "]不合规：全电发票号码为20位纯数字;");
            }
        } else if (InvoiceType.CD.getCode().equals(invoiceType)) {
            //通用电子票
            if (!invoiceNo.matches("^[0-9]{8,9}$")) {
                result.put(EntityMeta.Ticket.INVOICE_NO.code(),
                    "发票号码[" + invoiceNo + "]不合规：通用电子发票号码为8位或9位纯数字;");
            }
        } else {
            //普票，专票
            if (!invoiceNo.matches("^[0-9]{8}$")) {
                result.put(EntityMeta.Ticket.INVOICE_NO.code(),
                    "发票号码[" + invoiceNo + "]不合规：发票号码为8位纯数字;");
            }
        }
        //发票代码
        String invoiceCode = ticket.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        // QC and QS invoices must carry the literal code "全电发票". All other types are matched
        // against the digits-only pattern on the following lines.
        if (ValidatorUtil.isEmpty(invoiceCode)) {
            result.put(EntityMeta.Ticket.INVOICE_CODE.code(), "发票代码不可为空;");
        } else if (Arrays.asList(InvoiceType.QC.getCode(), InvoiceType.QS.getCode()).contains(invoiceType)) {
            //全电票
            if (!"全电发票".equals(invoiceCode)) {
                result.put(EntityMeta.Ticket.INVOICE_CODE.code(),
                    "发票代码[" + invoiceCode + "]不合规：全电发票代码为“全电发票”;");
            }
        } else {
            //普票，专票
            if (!invoiceCode.matches("^[0-9]{10}|[0-9]{12}$")) {
                result.put(EntityMeta.Ticket.INVOICE_CODE.code(),
                    "发票代码[" + invoiceCode + "]不合规：发票代码为10或12位纯数字;");
            }
        }
        //购方税号
        String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        // A tax number is optional, but if present it must be 15 to 20 characters drawn only from
        // digits and uppercase letters. For example, an 18-character uppercase value passes, while
        // the same value in lowercase or at 14 characters fails.
        if (ValidatorUtil.isNotEmpty(purchaserTaxNo) && (!Arrays.asList(15, 16, 17, 18, 19, 20)
            .contains(purchaserTaxNo.length()) || !purchaserTaxNo.matches("^[0-9A-Z]+$"))) {
            result.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(),
                "购方税号[" + purchaserTaxNo + "]不合规：购方税号为长度15/16/17/18/19/20数字或大写英文字母组合;");
        }
        //销方税号
        String sellerTaxNo = ticket.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        if (ValidatorUtil.isNotEmpty(sellerTaxNo) && (!Arrays.asList(15, 16, 17, 18, 19, 20)
            .contains(sellerTaxNo.length()) || !sellerTaxNo.matches("^[0-9A-Z]+$"))) {
            result.put(EntityMeta.Ticket.SELLER_TAX_NO.code(),
                "销方税号[" + sellerTaxNo + "]不合规：销方税号为长度15/16/17/18/19/20数字或大写英文字母组合;");
        }
        //开票日期
        Long invoiceDate = ticket.getLong(EntityMeta.Ticket.INVOICE_DATE.code());
        // A missing date gets the empty message. A present date below YEAR_2000 gets the
        // non-compliant message under the same key.
        if (ValidatorUtil.isEmpty(invoiceDate)) {
            result.put(EntityMeta.Ticket.INVOICE_DATE.code(), "开票日期不可为空;");
        }
        if (invoiceDate != null && invoiceDate < YEAR_2000) {
            result.put(EntityMeta.Ticket.INVOICE_DATE.code(), "发票日期不合规;");
        }
        //不含税金额
        String amountWithoutTax = ticket.getString(EntityMeta.Ticket.AMOUNT_WITHOUT_TAX.code());
        // Only S and SE invoices require the amount without tax. A non-empty value of any type
        // must still pass ValidatorUtil.isAmount, and that message replaces the empty one under
        // the same key.
        if (Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SE.getCode()).contains(invoiceType) &&
            ValidatorUtil.isEmpty(amountWithoutTax)) {
            result.put(EntityMeta.Ticket.AMOUNT_WITHOUT_TAX.code(), "不含税金额不可为空;");
        }
        if (ValidatorUtil.isNotEmpty(amountWithoutTax) && !ValidatorUtil.isAmount(amountWithoutTax)) {
            result.put(EntityMeta.Ticket.AMOUNT_WITHOUT_TAX.code(), "不含税金额不符合基础规则校验;");
        }
        //税额
        String taxAmount = ticket.getString(EntityMeta.Ticket.TAX_AMOUNT.code());
        if (ValidatorUtil.isNotEmpty(taxAmount) && !ValidatorUtil.isAmount(taxAmount)) {
            result.put(EntityMeta.Ticket.TAX_AMOUNT.code(), "税额不符合基础规则校验;");
        }
        //校验码
        String checkCode = ticket.getString(EntityMeta.Ticket.CHECK_CODE.code());
        // C, CE, CB, CJ and CT invoices require a check code. Its format then depends on the type:
        // C, CE, CJ and CT accept 6 to 20 word characters, while CB accepts exactly 5.
        if (Arrays
            .asList(InvoiceType.C.getCode(), InvoiceType.CE.getCode(), InvoiceType.CB.getCode(),
                InvoiceType.CJ.getCode(), InvoiceType.CT.getCode()).contains(invoiceType)
            && ValidatorUtil.isEmpty(checkCode)) {
            result.put(EntityMeta.Ticket.CHECK_CODE.code(), "校验码不可为空;");
        }
        if (Arrays.asList(InvoiceType.C.getCode(), InvoiceType.CE.getCode(), InvoiceType.CJ.getCode(),
            InvoiceType.CT.getCode()).contains(invoiceType)
            && ValidatorUtil.
            isNotEmpty(checkCode)
            && !checkCode.matches("^\\w{6,20}$")) {
            result.put(EntityMeta.Ticket.CHECK_CODE.code(), "校验码不符合基础规则校验;");
        }
        // For CB, "ABC12" passes, while "ABC123" fails with the same message key used by the other
        // types.
        if (Arrays.asList(InvoiceType.CB.getCode()).contains(invoiceType) && ValidatorUtil.isNotEmpty(checkCode)
            && !checkCode.matches("^\\w{5}$")) {
            result.put(EntityMeta.Ticket.CHECK_CODE.code(), "校验码不符合基础规则校验;");
        }
        //同bill单证的购方税号校验
        String billCode = ticket.getString(EntityMeta.Ticket.BILL_CODE.code());
        String purchaserName = ticket.getString(EntityMeta.Ticket.PURCHASER_NAME.code());
        // The bill check runs only when the ticket names a bill and that bill has a purchaser tax
        // number. It costs one bill lookup per call.
        if (ValidatorUtil.isNotEmpty(billCode)) {
            BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
            if (baseBillEntity != null && ValidatorUtil.isNotEmpty(baseBillEntity.getPurchaserTaxNo())) {

                // Personal tickets are skipped, since they may lack a company tax number. For any
                // other ticket the bill's tax number must equal the ticket's exactly; a null
                // ticket tax number does not match.
                if (!isPersonalTicket(purchaserName, purchaserTaxNo) && !baseBillEntity.getPurchaserTaxNo()
                    .equals(purchaserTaxNo)) {
                    result.put(EntityMeta.Ticket.BILL_CODE.code(), "当前发票购方税号同单据购方税号不匹配，请核实;");
                }
            }
        }

        return result;
    }

    /**
     * Only invoice tickets get past the early returns. In every path shown the returned object is
     * empty.
     */
    public JSONObject checkTicketWarning(Long tenantId, JSONObject ticket) {
        JSONObject result = new JSONObject();
        if (ticket == null) {
            return result;
        }
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        if (!EntityMeta.CompareTicketInvoice.code().equals(ticketCode)) {
            return result;
        }
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        if (ValidatorUtil.isNotEmpty(invoiceType) && InvoiceType.SE.getCode().equals(invoiceType)) {
            return result;
        }
        return result;
    }

    private void checkStatus(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer,
        StringBuffer warnBuffer, Map<String, ConfigDictionaryItem> dictionaryMap) {
        Map<String, ConfigDictionaryItem> newDictionaryMap = dictionaryMap;
        // When the caller passes no dictionary, items for "ticket_check_content" are loaded and
        // keyed by item code. If codes repeat, the first item wins.
        if (null == dictionaryMap) {
            //查字典表  一次性查
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService
                .selectItems(tenantId, "ticket_check_content");

            newDictionaryMap = dictionaryItemList.stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, item -> item, (k1, k2) -> k1));

        }
        // The dictionary is looked up by the ticket's invoice type, not by the ticketCode
        // parameter. A type with no entry, or no dictionary at all, adds no message.
        String newTicketCode = ticketJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        //字典表没有，不继续处理
        if (null != newDictionaryMap && newDictionaryMap.get(newTicketCode) != null) {
            ConfigDictionaryItem dictionaryItem = newDictionaryMap.get(newTicketCode);
            //不验真不判断
            if (!dictionaryItem.isCheckVerify()) {
                // Types whose dictionary item does not require verification add nothing.
                return;
            }
            if (ValidatorUtil.isEmpty(ticketJson.getInteger("check_status"))) {
                return;
            }
            Integer checkStatus = ticketJson.getInteger("check_status");
            String checkStr = "";
            // Only default, checking and failed statuses produce text. Any other status leaves
            // checkStr empty and returns without appending.
            if (CheckStatusEnum.DEFAULT.getCode().equals(checkStatus)) {
                checkStr = "单证未验真;";
            } else if (CheckStatusEnum.CHECKING.getCode().equals(checkStatus)) {
                checkStr = "单证验真中;";
            } else if (CheckStatusEnum.FAILED.getCode().equals(checkStatus)) {
                // A failure message carries the ticket's check_remark and check_solution values,
                // each passed through StringHelp.safeToString.
                checkStr = "验真失败，失败原因：" + StringHelp.safeToString(ticketJson.getString("check_remark") + "，解决方案：" + StringHelp
                    .safeToString(ticketJson.getString("check_solution")) + ";");
            }
            if (ValidatorUtil.isEmpty(checkStr)) {
                return;
            }
            exceBuffer.append(checkStr);
        } else {
            //没有字典不处理
            return;
        }
    }

    /**
     * Maps the ticket's invoice status onto the warning buffer. exceBuffer is not written here.
     */
    public void checkInvoiceStatus(JSONObject ticketJson, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        Integer invoiceStatus = ticketJson.getInteger(EntityMeta.Ticket.INVOICE_STATUS.code());
        // A null status or an unrecognised code returns before the switch, so only INVALID,
        // BEEN_RED and PART_BEEN_RED append text.
        if (InvoiceStatusEnum.fromCode(invoiceStatus) == null) {
            return;
        }
        switch (InvoiceStatusEnum.fromCode(invoiceStatus)) {
            case INVALID:
                warnBuffer.append("发票已作废;");
                break;
            //已红冲
            case BEEN_RED:
                warnBuffer.append("发票已红冲;");
                break;
            //部分红冲
            case PART_BEEN_RED:
                warnBuffer.append("发票已部分红冲");
                break;
            default:
                break;
        }

    }

    /**
     * A ticket counts as personal when both name and tax number are empty, or when the tax number
     * is empty and the name lacks "公司". For example, a personal name with no tax number gives
     * true, while a name containing "公司" with no tax number gives false.
     */
    private boolean isPersonalTicket(String purchaserName, String purchaserTaxNo) {
        if (ValidatorUtil.isEmpty(purchaserName) && ValidatorUtil.isEmpty(purchaserTaxNo)) {
            return true;
        }
        if (ValidatorUtil.isEmpty(purchaserTaxNo) && !purchaserName.contains("公司")) {
            return true;
        }
        return false;
    }

}
