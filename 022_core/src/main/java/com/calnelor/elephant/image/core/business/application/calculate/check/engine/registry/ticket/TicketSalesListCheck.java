/*
 * Cross-checks invoices against their sales lists (销货清单) by invoice code and number within the
 * tenant. check runs only when the ticket entity and the "image" parameter are both present and
 * the ticket code is one of the four invoice or sales-list codes, normal or compare. A sales list
 * not marked IsPublic._0 must have a matching invoice. An invoice's is-sales-list flag must agree
 * with whether matching sales lists exist. Lookups go through TicketService, using compare entity
 * codes when the ticket code starts with "compare", and a mismatch is rendered by CheckDisplay and
 * wrapped by result.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 是否存在销货清单
 **/
@Component
public class TicketSalesListCheck extends TicketCheck {

    private static final Logger log = LoggerFactory.getLogger(TicketSalesListCheck.class);

    /**
     * Key used to pick this check's config entries and passed to the check path when resolving the
     * result type.
     */
    public static final String CHECK_CODE = "sales_list_check";

    /**
     * Name of the check parameter holding the image; only its presence is tested.
     */
    public static final String IMAGE = "image";

    private final TicketService ticketService;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        // Missing config falls back to an empty CheckConfigDTO so display texts can be read
        // without a null check.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }
        JSONObject image = (JSONObject) checkParams.get(IMAGE);
        if (image == null) {
            return PASS;
        }

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        boolean isCompare = StringUtils.startsWith(ticketCode, "compare");
        // Any other ticket type is outside this check and passes.
        if (!Arrays.asList(EntityMeta.TicketInvoice.code(), EntityMeta.TicketSalesList.code(),
                EntityMeta.CompareTicketInvoice.code(), EntityMeta.CompareTicketSalesList.code()).contains(ticketCode)) {
            return PASS;
        }
        //租户ID
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        // Invoice code and number are the matching key in both directions: sales list to invoice
        // and invoice to sales list.
        String invoiceCode = ticket.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        String invoiceNo = ticket.getString(EntityMeta.Ticket.INVOICE_NO.code());
        //销货清单
        if (EntityMeta.TicketSalesList.code().equals(ticketCode) || EntityMeta.CompareTicketSalesList.code().equals(ticketCode)) {
            // Logs the full ticket JSON for every sales list checked.
            log.info("TicketSalesListCheck ticket:{}",ticket.toJSONString());
            //销货清单是否公开
            String isPublic = ticket.getString(EntityMeta.Ticket.IS_PUBLIC.code());
            // A sales list marked IsPublic._0 needs no invoice and passes; null or any other value
            // goes on to the lookup.
            if(IsPublic._0.getCode().equals(isPublic)){
                return PASS;
            }
            // The counterpart is looked up in the invoice entity of the same kind, compare or
            // normal.
            String entityCode = isCompare ? EntityMeta.CompareTicketInvoice.code() : EntityMeta.TicketInvoice.code();
            // 销货清单挂接对应发票
            List<Map<String, Object>> tickets = ticketService.selectBaseTicketByInvoiceCodeNo(tenantId, invoiceCode, invoiceNo,entityCode);
            // No invoice with the same code and number in the tenant yields SALES_LIST_NO_TICKET.
            if (CollectionUtils.isEmpty(tickets)) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(),
                        DisplayText.SALES_LIST_NO_TICKET.getCode(), checkParams,
                        "销货清单[代码：${(entity.invoice_code)!}号码：${(entity.invoice_no)!}]未找到对应发票");
                return result(type, display);
            }
            //发票
        } else if (EntityMeta.TicketInvoice.code().equals(ticketCode) || EntityMeta.CompareTicketInvoice.code().equals(ticketCode)) {
            // 是否带销货清单
            String isSalesList = ticket.getString(EntityMeta.Ticket.IS_SALES_LIST.code());
            // An invoice with no is-sales-list value recorded is not checked.
            if(ValidatorUtil.isEmpty(isSalesList)){
                return PASS;
            }
            // 发票 查询销货清单
            String entityCode = isCompare ? EntityMeta.CompareTicketSalesList.code() : EntityMeta.TicketSalesList.code();
            List<Map<String, Object>> salesLists = ticketService.selectBaseTicketByInvoiceCodeNo(tenantId, invoiceCode, invoiceNo,entityCode);
            // 是否带销货清单为无,销货清单为空
            if (YesNo._0.getCode().equals(isSalesList) && ValidatorUtil.isEmpty(salesLists)) {
                return PASS;
                // 是否带销货清单为无,销货清单非空
            } else if (YesNo._0.getCode().equals(isSalesList) && ValidatorUtil.isNotEmpty(salesLists)) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(),
                        DisplayText.TICKET_HAS_SALES_LIST.getCode(), checkParams,
                        "发票[代码：${(entity.invoice_code)!}号码：${(entity.invoice_no)!}]下不应存在销货清单，请核实");
                return result(type, display);
                // 是否带销货清单为有,销货清单空
            } else if (YesNo._1.getCode().equals(isSalesList) && ValidatorUtil.isEmpty(salesLists)) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(),
                        DisplayText.TICKET_NO_SALES_LIST.getCode(), checkParams,
                        "发票[代码：${(entity.invoice_code)!}号码：${(entity.invoice_no)!}]未挂接销货清单，请核实");
                return result(type, display);
            }
        }

        // Reached by sales lists that found an invoice and by invoices whose flag agrees with the
        // lookup.
        return PASS;
    }

    /**
     * The collect-side TicketService is injected through the constructor.
     */
    public TicketSalesListCheck(TicketService ticketService) {
        this.ticketService = ticketService;
    }

    /**
     * Codes passed with a default text to CheckDisplay.display to choose the configured message
     * for each mismatch.
     */
    public enum DisplayText {
        SALES_LIST_NO_TICKET("销货清单无挂接发票"),
        TICKET_HAS_SALES_LIST("发票不该有销货清单"),
        TICKET_NO_SALES_LIST("发票没有销货清单"),
        ;

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }
}
