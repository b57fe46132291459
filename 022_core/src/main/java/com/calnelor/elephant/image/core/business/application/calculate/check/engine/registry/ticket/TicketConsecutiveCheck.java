/*
 * Flags a ticket whose invoice number is one above or one below another stored ticket's number
 * under the same invoice code, and optionally within the same bill. System settings decide whether
 * the bill must match and which invoice types are checked, and user config supplies the display
 * texts. Each neighbour found through TicketService is sent a recheck message through MQUtils
 * unless the ticket turns that off. The failure text joins one display fragment per neighbour.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.ConsecutiveSettings;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.domain.ConsecutiveQuery;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TicketConsecutiveCheck extends TicketCheck {

    /**
     * Key for this check's entries in both the user and system config maps, and the value returned
     * by checkCode.
     */
    public static final String CHECK_CODE = "consecutive_check";
    private final TicketService ticketService;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) return PASS;
        String invoiceCode = ticket.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        String invoiceNo = ticket.getString(EntityMeta.Ticket.INVOICE_NO.code());
        // A ticket without an invoice code or number, or whose number fails
        // ValidatorUtil.isNumber, passes without a lookup; the numeric test keeps non-numeric text
        // away from the BigDecimal parse below.
        if (ValidatorUtil.isEmpty(invoiceNo) || ValidatorUtil.isEmpty(invoiceCode) || !ValidatorUtil.isNumber(invoiceNo)) return PASS;
        String billCode = ticket.getString(EntityMeta.Ticket.BILL_CODE.code());
        ConsecutiveSettings settings = systemConfig.getSettings(ConsecutiveSettings.class);
        // With the same-bill setting on, a ticket without a bill code cannot be matched, so it
        // passes; the bill code is added to the query further down.
        if (settings.isSameBill() && ValidatorUtil.isEmpty(billCode)) {
            return PASS;
        }
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // An empty invoice-type list applies the check to every type; otherwise only listed types
        // go on.
        if (ValidatorUtil.isNotEmpty(settings.getInvoiceTypes()) && !settings.getInvoiceTypes().contains(invoiceType)) {
            return PASS;
        }
        BigDecimal intInvoiceNo = new BigDecimal(invoiceNo);
        BigDecimal intUpInvoiceNo = intInvoiceNo.subtract(BigDecimal.ONE);
        BigDecimal intDownInvoiceNo = intInvoiceNo.add(BigDecimal.ONE);
        log.debug("连号查询，发票号码：{},前：{}，后：{}", invoiceNo, intUpInvoiceNo, intDownInvoiceNo);
        // Grouping is turned off and the width is pinned to the input's length, so the neighbours
        // keep its leading zeros: for "00012345", 12344 and 12346 become "00012344" and
        // "00012346".
        final NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumIntegerDigits(invoiceNo.length());
        nf.setMinimumIntegerDigits(invoiceNo.length());
        String upInvoiceNo = nf.format(intUpInvoiceNo);
        String downInvoiceNo = nf.format(intDownInvoiceNo);
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Ticket codes starting with "compare" send the recheck messages to the compare queue
        // instead of the normal one.
        boolean isCompare = StringUtils.startsWith(ticketCode, "compare");
        ConsecutiveQuery query = ConsecutiveQuery.builder()
                .entityCode(ticketCode)
                .tenantId(tenantId)
                .invoiceCode(invoiceCode)
                .beforeInvoiceNo(upInvoiceNo)
                .afterInvoiceNo(downInvoiceNo)
                .build();
        if (settings.isSameBill()) {
            query.setBillCode(billCode);
        }
        List<Map<String, Object>> consecutiveTickets = ticketService.selectConsecutiveTicket(query);
        if (ValidatorUtil.isEmpty(consecutiveTickets)) return PASS;

        // An absent flag counts as true. Each pushed payload carries isPushJoin set to false, so a
        // recheck started from it can skip this fan-out.
        Boolean isPushJoin = ValidatorUtil.isNotEmpty(ticket.getBoolean("isPushJoin")) ? ticket.getBoolean("isPushJoin") : true;
        if (Boolean.TRUE.equals(isPushJoin)) {
            consecutiveTickets.forEach(map -> {
                Map<String, Object> paramMap = Maps.newHashMap();
                paramMap.put("ticketId", map.get(EntityMeta.Ticket.ID.code()));
                paramMap.put("ticketCode", map.get(EntityMeta.Ticket.TICKET_CODE.code()));
                paramMap.put("source", "连号关联发起重算");
                paramMap.put("isPushJoin", false);
                String queueName = isCompare ? "checkTicketExceWarnQueueCompare" : "checkTicketExceWarnQueue";
                Map<String, Object> headers = new HashMap<>();
                headers.put("tenantCode", map.get(EntityMeta.Ticket.TICKET_CODE.code()));
                rabbitmqUtils.sendByDirectExchange(queueName, paramMap, headers);
            });
        }

        // Each neighbour map is stored in checkParams under consecutiveTicket just before
        // rendering, because the default template reads consecutiveTicket.bill_code and falls back
        // to '-'. The fragments are joined with no separator, and the last neighbour stays in
        // checkParams afterwards.
        String display = consecutiveTickets.stream().map(t -> {
            checkParams.put("consecutiveTicket", t);
            return CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.CONSECUTIVE.getCode(), checkParams, "发票连号：与【单据号：${(consecutiveTicket.bill_code)!'-'}】连号");
        }).collect(Collectors.joining());
        return result(type, display);
    }

    /**
     * Messaging helper that publishes recheck requests for neighbouring tickets; set by the
     * constructor along with ticketService.
     */
    private final MQUtils rabbitmqUtils;

    public TicketConsecutiveCheck(TicketService ticketService, MQUtils rabbitmqUtils) {
        this.ticketService = ticketService;
        this.rabbitmqUtils = rabbitmqUtils;
    }

    /**
     * Codes used as keys to look up user-configured display texts; CONSECUTIVE selects the
     * adjacent-number message.
     */
    @Getter
    public enum DisplayText {
        /* 连号 */
        CONSECUTIVE("连号"),
        ;

        private String code;

        DisplayText(String code) {
            this.code = code;
        }
    }
}
