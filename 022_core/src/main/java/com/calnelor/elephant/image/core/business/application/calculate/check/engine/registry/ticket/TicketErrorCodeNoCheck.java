/*
 * Flags a ticket whose printed or QR-encoded invoice code and number disagree with its own code
 * and number, but only when its check status equals CheckStatus._2. check reads the user config
 * and a check type from the context, then branches on invoice type. CJ tickets compare only the
 * printed number; other tickets try the QR-code fields first and then the printed code and number.
 * A mismatch returns result(type, display) with a message chosen by a DisplayText key; anything
 * else returns PASS.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.CheckStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.InvoiceType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 错票号检查
 */
@Component
public class TicketErrorCodeNoCheck extends TicketCheck {

    /**
     * Key used to look up both config maps and to ask the check path for the result type.
     */
    public static final String CHECK_CODE = "error_code_no_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String group() {
        return TicketGroupEnum.ERROR_CODE_NO.getCode();
    }

    @Override
    public int order() {
        return 2;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        // 从CheckContext中获取所需参数
        CheckParams checkParams = checkContext.getCheckParams();
        // 从CheckContext中获取用户配置
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        // 从CheckContext中获取系统配置
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        // 在计算路由中，通过检查配置来获取具体检查类型
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        // A missing entity passes without any comparison.
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        String checkStatus = ticket.getString(EntityMeta.Ticket.CHECK_STATUS.code());
        // Any other status, including null, passes; calling equals on the constant keeps a null
        // status from throwing.
        if (!CheckStatus._2.getCode().equals(checkStatus)) {
            return PASS;
        }

        String qrCode = ticket.getString(EntityMeta.Ticket.QRCODE.code());
        // String.valueOf turns a null QR code into a one-element array, so the QR branch cannot
        // match. The -1 limit keeps trailing empty fields, so "a,b,c,d,,,,," still splits into
        // nine parts.
        String[] qrCodes = String.valueOf(qrCode).split(",", -1);

        String invoiceCode = ticket.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        String invoiceNo = ticket.getString(EntityMeta.Ticket.INVOICE_NO.code());
        String invoiceCodeP = ticket.getString(EntityMeta.Ticket.INVOICE_CODE_P.code());
        String invoiceNoP = ticket.getString(EntityMeta.Ticket.INVOICE_NO_P.code());
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());

        if (InvoiceType.CJ.getCode().equals(invoiceType)) {
            // If either number is empty there is nothing to compare, so the ticket passes.
            if (!ValidatorUtil.isNotEmpty(invoiceNoP) || !ValidatorUtil.isNotEmpty(invoiceNo)) {
                return PASS;
            }
            // Only an eight-digit printed number is flagged; for example, a number of 12345678
            // with a printed number of 12345679 gives the CJ message.
            if (!invoiceNoP.equals(invoiceNo) && invoiceNoP.matches("[0-9]{8}")) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.CJ.getCode(), checkParams, "发票串号，打印发票号码：${(entity.invoice_no_p)!}，请核对");
                return result(type, display);
            }
        } else {
            // The QR code must have exactly nine fields. Field 2 is compared with the invoice code
            // and field 3 with the number, and a difference in either one triggers. The code must
            // be 10 or 12 digits and the number 8 digits.
            if (qrCodes.length == 9 && ValidatorUtil.isNotEmpty(qrCodes[2]) && ValidatorUtil.isNotEmpty(qrCodes[3])
                    && ValidatorUtil.isNotEmpty(invoiceCode) && ValidatorUtil.isNotEmpty(invoiceNo)
                    && (!qrCodes[2].equals(invoiceCode) || !qrCodes[3].equals(invoiceNo)) && invoiceCode.matches("[0-9]{10}|[0-9]{12}") && invoiceNo.matches("[0-9]{8}")) {
                // Stored in the params so the default template can read ${qrCodes[2]} and
                // ${qrCodes[3]}.
                checkParams.put("qrCodes", qrCodes);
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.QRCODE.getCode(), checkParams, "发票串号，打印发票代码：${qrCodes[2]!} 打印发票号码：${qrCodes[3]!}，请核对");
                return result(type, display);
            } else if (ValidatorUtil.isNotEmpty(invoiceCodeP) && ValidatorUtil.isNotEmpty(invoiceNoP)
                    && ValidatorUtil.isNotEmpty(invoiceCode) && ValidatorUtil.isNotEmpty(invoiceNo)
                    && (!invoiceCodeP.equals(invoiceCode) || !invoiceNoP.equals(invoiceNo)) && invoiceCodeP.matches("[0-9]{10}|[0-9]{12}") && invoiceNoP.matches("[0-9]{8}")) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PRINT.getCode(), checkParams, "发票串号，打印发票代码：${(entity.invoice_code_p)!} 打印发票号码：${(entity.invoice_no_p)!}，请核对");
                return result(type, display);
            }
        }

        return PASS;
    }

    public static final int QRCODE_SIZE = 9;

    /**
     * Each code is the lookup key into the user's display texts, which selects the message for one
     * branch.
     */
    public enum DisplayText {

        QRCODE("二维码"),
        PRINT("打印码"),
        CJ("卷票");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }

}
