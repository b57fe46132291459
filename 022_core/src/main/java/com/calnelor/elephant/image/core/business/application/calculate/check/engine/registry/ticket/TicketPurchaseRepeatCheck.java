/*
 * Flags an invoice or vehicle-invoice ticket, including the comparison-ticket variants, as a
 * repeat when two things hold: a purchase-side invoice with the same tenant, invoice code and
 * number exists, and a user-configured SpEL expression evaluated against it returns true. The
 * check reports group REPEAT and order 2. A missing purchase invoice or a false expression passes.
 * Any exception during lookup or evaluation becomes an EXCEPTION result with a fixed message.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.PurchaseRepeatSettings;
import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceMainDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.PurchaseService;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * 进项发票重复检查
 */
@Component
public class TicketPurchaseRepeatCheck extends TicketCheck {

    private static final Logger log = LoggerFactory.getLogger(TicketPurchaseRepeatCheck.class);

    /**
     * 检查代码
     */
    public static final String CHECK_CODE = "purchase_repeat_check";

    @Autowired
    private PurchaseService purchaseService;

    /**
     * 展示文本
     */
    public enum DisplayText {
        PURCHASE_REPEAT("进项重复"),;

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

    @Override
    public String group() {
        return TicketGroupEnum.REPEAT.getCode();
    }

    @Override
    public int order() {
        return 2;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        //1. 加载检查配置
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        //3. 具体检查过程
        JSONObject ticket = checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        // 仅检查发票和机动车发票（含比对票据）
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Four accepted codes, compared exactly; any other ticket code passes before any lookup.
        if (!Arrays.asList(EntityMeta.TicketInvoice.code(),
                EntityMeta.TicketVehicle.code(),
                EntityMeta.CompareTicketInvoice.code(),
                EntityMeta.CompareTicketVehicle.code()).contains(ticketCode)) {
            return PASS;
        }

        // Supplies the repeat expression evaluated below; it is read from the user config only,
        // never from the system config.
        PurchaseRepeatSettings settings = userConfig.getSettings(PurchaseRepeatSettings.class);

        String tenantCode = ticket.getString(EntityMeta.Ticket.TENANT_CODE.code());
        String tenantId = ticket.getString(EntityMeta.Ticket.TENANT_ID.code());
        String invoiceCode = ticket.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        String invoiceNo = ticket.getString(EntityMeta.Ticket.INVOICE_NO.code());
        InvoiceRequest invoiceRequest = new InvoiceRequest();
        invoiceRequest.setGroupId(tenantId);
        invoiceRequest.setInvoiceCode(invoiceCode);
        invoiceRequest.setInvoiceNo(invoiceNo);
        try {
            // Long.valueOf throws NumberFormatException for a null or non-numeric tenant id, which
            // the catch below turns into an exception result.
            MyThreadLocal.setObject(Long.valueOf(tenantId), invoiceNo);
            InvoiceResponse response = purchaseService.findInvoice(tenantCode, tenantId, invoiceCode, invoiceNo);
            InvoiceMainDTO invoiceMain = null;
            if (response != null && ValidatorUtil.isNotEmpty(response.getResult())) {
                invoiceMain = response.getResult();
            }
            // With no purchase-side invoice there is nothing to repeat against, so the ticket
            // passes.
            if (invoiceMain == null) {
                return PASS;
            }
            ExpressionParser parser = new SpelExpressionParser();
            // 重复判断表达式来自用户配置，只允许读取属性和调用实例方法
            SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding()
                    .withInstanceMethods().build();
            // The invoice is reachable in the expression as #invoiceMain, for example in an
            // expression of the form #invoiceMain.someProperty != null.
            context.setVariable("invoiceMain", invoiceMain);

            // The expression's value is converted to boolean; a parse, evaluation or conversion
            // error is caught below as an exception result.
            boolean repeat = parser.parseExpression(settings.getRepeatExpression())
                    .getValue(context, boolean.class);
            if (!repeat) {
                return PASS;
            }

            // The repeated invoice is stored in checkParams, which is then handed to
            // CheckDisplay.display together with the repeat message.
            checkParams.put("invoiceMain",invoiceMain);
        } catch (Exception e) {
            // Every failure, including tenant-id conversion and expression errors, shares one
            // fixed message under the EXCEPTION type.
            return result(CheckTypeEnum.EXCEPTION.getCode(), "查询进项发票异常;");
        }

        String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PURCHASE_REPEAT.getCode(), checkParams, "发票重复，请核实");
        return result(type, display);
    }


}
