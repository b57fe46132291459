/*
 * Runs the ticket checks for the "CQP" Dispatch tenant code. checkTicketException returns field
 * keys mapped to Chinese error text. Non-invoice tickets go to the inherited
 * checkUnTicketInvoiceException. Invoices get code and number format checks, a verification
 * notice, a comparison of scanned against printed numbers, and a scan-permission check when
 * is_public holds IsPublic._0's code. checkTicketWarning reports duplicates only for ticket codes
 * listed in the tenant's "ticket_repeat_field" dictionary. customHandle, checkInvoiceStatus and
 * checkCompanyTax instead append text to the exception StringBuffer passed in.
 */
package com.calnelor.elephant.image.core.expand.excewarn;

import com.alibaba.fastjson.JSONObject;
import com.google.api.client.util.Lists;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.common.UserDepartMentBean;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "CQP")
@Service
public class CQPTicketExceWarnService extends DefaultTicketExceWarnService {

    @Autowired
    private BaseBillService baseBillService;
    /**
     * Supplies the "ticket_repeat_field" and "user_department" tenant settings read below.
     */
    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Override
    public void customHandle(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer, StringBuffer warnBuffer, JSONObject updateJson, Map<String, ConfigDictionaryItem> dictionaryMap) {
        // Runs the verification-status text first, then the tax-number department rule. Both
        // append to exceBuffer, and neither writes warnBuffer or updateJson.
        checkStatus(ticketJson, ticketCode, exceBuffer, warnBuffer);
        checkCompanyTax(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer);
    }

    @Override
    public JSONObject checkTicketException(Long tenantId, JSONObject ticketJson) {

        JSONObject result = new JSONObject();
        if (ticketJson == null) {
            return result;
        }
        String ticketCode = ticketJson.getString("ticket_code");
        if (!"ticketInvoice".equals(ticketCode)) {
            result.putAll(this.checkUnTicketInvoiceException(ticketJson));
            return result;
        }
        if (ValidatorUtil.isEmpty(ticketJson.getString("invoice_code"))) {
            result.put("invoice_code", "发票代码【未知】：发票代码不能为空;");
        } else if ((ticketJson.get("invoice_code").toString().length() != 10 && ticketJson.get("invoice_code").toString().length() != 12) || !Pattern.matches("[0-9]+", ticketJson.get("invoice_code").toString())) {
            result.put("invoice_code", "发票代码[" + ticketJson.get("invoice_code") + "]不合规：发票代码为10或12位纯数字;");
        }
        String invoiceNo = ticketJson.getString("invoice_no");
        if (ValidatorUtil.isEmpty(ticketJson.getString("invoice_no"))) {
            result.put("invoice_no", "发票号码【未知】：发票号码不能为空;");
        } else if ((StringUtils.length(invoiceNo) != 8 && StringUtils.length(invoiceNo) != 9) || !Pattern.matches("[0-9]+", ticketJson.get("invoice_no").toString())) {
            result.put("invoice_no", "发票号码[" + ticketJson.get("invoice_no") + "]不合规：发票号码为8,9位纯数字;");
        }
        // The notice appears unless check_status's text is "2" or is_replace's text is "1". For
        // example, status 3 with is_replace 0 adds it, while a missing status with is_replace 1
        // does not.
        if ((ticketJson.get("check_status") == null || !ticketJson.get("check_status").toString().equals("2")) && (ticketJson.get("is_replace") == null || !ticketJson.get("is_replace").toString().equals("1"))) {
            result.put("check_status", "请注意发票未验真成功，且该发票不属于税局代开发票;");
        }

        if (CheckStatusEnum.SUCCESS.getCode().equals(ticketJson.getInteger("check_status"))) {
            // String.valueOf turns a missing qrcode into "null", which splits into one field and
            // so skips the QR comparison. Limit -1 keeps trailing empty fields so the field count
            // stays 9.
            String[] qrcodes = String.valueOf(ticketJson.getString("qrcode")).split(",",-1);
            // Fires when the QR has nine fields, fields 2 and 3 are present, and either differs
            // from the ticket's code or number. The ticket code must also be 10 or 12 digits and
            // the number exactly 8. For example, QR number 12345678 against ticket number 12345679
            // reports the QR values.
            if (qrcodes.length == 9 && ValidatorUtil.isNotEmpty(qrcodes[2]) && ValidatorUtil.isNotEmpty(qrcodes[3]) && ValidatorUtil.isNotEmpty(ticketJson.getString("invoice_code")) && ValidatorUtil.isNotEmpty(ticketJson.getString("invoice_no"))
                    && (!qrcodes[2].equals(ticketJson.getString("invoice_code")) || !qrcodes[3].equals(ticketJson.getString("invoice_no"))) && Pattern.matches("[0-9]{10}|[0-9]{12}", ticketJson.getString("invoice_code")) && Pattern.matches("[0-9]{8}", ticketJson.getString("invoice_no"))) {
                result.put("qrcode", "发票串号，打印发票代码：" + qrcodes[2] + " 打印发票号码：" + qrcodes[3] + "，请核对;");
            } else if (ValidatorUtil.isNotEmpty(ticketJson.getString("invoice_code_p")) && ValidatorUtil.isNotEmpty(ticketJson.getString("invoice_no_p"))
                    && ValidatorUtil.isNotEmpty(ticketJson.getString("invoice_code"))
                    && ValidatorUtil.isNotEmpty(ticketJson.getString("invoice_no"))) {
                // Here the format rule applies to the printed values rather than the ticket's, and
                // the message quotes the printed ones.
                if ((!ticketJson.getString("invoice_code_p").equals(ticketJson.getString("invoice_code")) || !ticketJson.getString("invoice_no_p").equals(ticketJson.getString("invoice_no"))) && Pattern.matches("[0-9]{10}|[0-9]{12}", ticketJson.getString("invoice_code_p"))
                        && Pattern.matches("[0-9]{8}", ticketJson.getString("invoice_no_p"))) {
                    result.put("qrcode", "发票串号，打印发票代码：" + ticketJson.getString("invoice_code_p") + " 打印发票号码：" + ticketJson.getString("invoice_no_p") + "，请核对;");
                }
            }

        }

        // checkUserScanAuth is inherited; a false result adds a message under "userScanAuth" that
        // says submission is not allowed.
        if (IsPublic._0.getCode().equals(ticketJson.getString(EntityMeta.Ticket.IS_PUBLIC.code()))) {
            if (!checkUserScanAuth(ticketJson)) {
                result.put("userScanAuth", "扫描岗扫描权限不涵盖此家单位！请核实！不允许提交;");
            }
        }

        return result;
    }

    @Override
    public JSONObject checkTicketWarning(Long tenantId, JSONObject ticketJson) {
        JSONObject result = new JSONObject();
        if (ticketJson == null) {
            return result;
        }

        String ticketCode = ticketJson.getString("ticket_code");
        // The dictionary is read on every call. The merge function keeps the first item when item
        // codes repeat, instead of letting toMap throw on a duplicate key.
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId,"ticket_repeat_field");
        Map<String,ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        // Ticket codes absent from the dictionary never get a repeat warning, whatever is_repeat
        // holds.
        if (!dictionaryMap.containsKey(ticketCode)){
            return result;
        }

        String isRepeat = ticketJson.getString("is_repeat");
        if ("1".equals(isRepeat)) {
            result.put("is_repeat", "单证重复");
        }

        return result;
    }

    /**
     * 验真状态，是否验真失败
     * 异常
     */
    private boolean checkStatus(JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        String checkStr = "";
        // Text is built only for invoices that carry a status; a success status or any other code
        // leaves checkStr empty.
        if ("ticketInvoice".equals(ticketCode) && ValidatorUtil.isNotEmpty(ticketJson.getInteger("check_status"))) {
            Integer checkStatus = ticketJson.getInteger("check_status");
            if (CheckStatusEnum.DEFAULT.getCode().equals(checkStatus)) {
                checkStr = "单证未验真;";
            } else if (CheckStatusEnum.CHECKING.getCode().equals(checkStatus)) {
                checkStr = "单证验真中;";
            } else if (CheckStatusEnum.FAILED.getCode().equals(checkStatus)) {
                // The ";" is joined before safeToString runs, so a missing check_remark shows as
                // "null;".
                checkStr = "验真失败，失败原因：" + StringHelp.safeToString(ticketJson.getString("check_remark") + ";");
            }
        }
        // Returns false when a message was appended and true otherwise.
        if (ValidatorUtil.isNotEmpty(checkStr)) {
            exceBuffer.append(checkStr);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 异常
     */
    @Override
    public void checkInvoiceStatus(JSONObject ticketJson, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        Integer invoiceStatus = ticketJson.getInteger("invoice_status");
        // Only the INVALID and BEEN_RED statuses append text; warnBuffer is not written.
        if (InvoiceStatusEnum.INVALID.getCode().equals(invoiceStatus) || InvoiceStatusEnum.BEEN_RED.getCode().equals(invoiceStatus)) {
            exceBuffer.append("发票状态异常！;");
        }

    }

    /**
     * 异常
     */
    private void checkCompanyTax(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        String isPublic = ticketJson.getString(EntityMeta.Ticket.IS_PUBLIC.code());
        Long orgId = ticketJson.getLong(EntityMeta.Ticket.ORG_ID.code());
        if (IsPublic._0.getCode().equals(isPublic)) {
            // "user_department" holds a JSON array of UserDepartMentBean. When it or the purchaser
            // tax number is empty, nothing below runs.
            String items = configDictionaryService.select(tenantId,"user_department");
            //专用税号允许上传公共发票，但要选择公共发票上传部门
            String taxNo = ticketJson.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
            if (ValidatorUtil.isNotEmpty(items) && ValidatorUtil.isNotEmpty(taxNo)) {
                List<UserDepartMentBean> userDepartMentBeans = JSONObject.parseArray(items, UserDepartMentBean.class);
                // Only the first bean's tax number triggers the "choose a department" message,
                // which is appended when orgId is missing or 0.
                if (ValidatorUtil.isNotEmpty(userDepartMentBeans) && taxNo.equals(userDepartMentBeans.get(0).getPurchaserTaxNo())) {
                    if (ValidatorUtil.isEmpty(orgId) || orgId == 0L) {
                        exceBuffer.append("该发票属于示例单位发票，请选择部门后重新上传！;");
                    }
                }
                // Keeps the beans whose tax number equals the ticket's and gathers every non-empty
                // orgId from their departments.
                userDepartMentBeans = userDepartMentBeans.stream().filter(userDepartMentBean -> userDepartMentBean.getPurchaserTaxNo().equals(taxNo)).collect(Collectors.toList());
                List<Long> orgIds = Lists.newArrayList();
                userDepartMentBeans.forEach(userDepartMentBean -> userDepartMentBean.getDepartments().forEach(departments -> {
                    if (ValidatorUtil.isNotEmpty(departments.get("orgId"))) {
                        orgIds.add(departments.getLong("orgId"));
                    }
                }));
                // A positive orgId that is not among the configured departments appends a second
                // message, and an empty orgIds list skips the check. For example, orgId 7 against
                // configured 3 and 5 is reported.
                if (ValidatorUtil.isNotEmpty(orgId) && orgId > 0 && ValidatorUtil.isNotEmpty(orgIds) && !orgIds.contains(orgId)) {
                    exceBuffer.append("该发票属于示例单位发票，请正确选择部门后重新上传！;");
                }
            }

        }
    }

}
