/*
 * Compares how many distinct tickets were received (params "tickets") against the main tickets
 * (params "mainTickets"). It fails with LT_COUNT when fewer were received and GT_COUNT when more
 * were received. Both lists go through the same filters, driven by the user's CompareCountSettings
 * invoice types and the tenant's CompareConfig flags for void, red and multi-sheet handling. Each
 * surviving ticket is reduced to an identity key, and the distinct keys are counted. The bill
 * entity is needed only to get the tenant id for the config lookup, and a null entity passes at
 * once.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.bill;

import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.bill.settings.CompareCountSettings;
import com.calnelor.elephant.image.core.business.application.collect.compare.domain.CompareConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.imagesaas.dict.InvoiceStatus;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 收到发票与主票数量不一致
 */
@AllArgsConstructor
@Component
public class BillCompareCountCheck extends BillCheck {

    private final static Logger log = LoggerFactory.getLogger(BillCompareCountCheck.class);

    /**
     * Key for the user and system config maps and for the check path's type lookup.
     */
    public final static String CHECK_CODE = "compare_count_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        //传参
        CheckParams checkParams = checkContext.getCheckParams();
        //用户配置
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        //系统配置
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        //校验路径
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        // The entity is read as a raw map. It is checked for null before BaseBill conversion so
        // that a missing bill passes.
        Map<String, Object> billMap = (Map<String, Object>) checkParams.getEntity();
        if (billMap == null) {
            return PASS;
        }
        BaseBill bill = BaseBill.fromOQSMap(billMap);
        StringUtils.startsWith(bill.getBillTypeCode(), "compare");

        // Only tickets whose invoice type is in this settings list are counted. An empty list
        // drops every ticket, so both counts become 0 and the check passes.
        CompareCountSettings settings = userConfig.getSettings(CompareCountSettings.class);
        //查询配置，如果未配置取默认值
        CompareConfig compareConfig = Optional.ofNullable(configService.selectDictObj(bill.getTenantId(), DictEnum.COMPARE_CONFIG.getCode(), CompareConfig.class)).orElse(new CompareConfig());
        //统计发票数量
        List<Map<String, Object>> tickets = (List<Map<String, Object>>) checkParams.get("tickets");
        // Void filter: a ticket with status _2 is dropped unless includeVoid is set. Red filter:
        // && binds tighter than ||, so when includeRed is off a ticket is kept only if its status
        // is neither _3 nor _5 and its amount with tax is at least 0. For example, a ticket with
        // an ordinary status and amount "-100" is dropped.
        long ticketCount = tickets.stream()
                //过滤发票类型
                .filter(ticket -> settings.getInvoiceTypes().contains(MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_TYPE.code())))
                //过滤作废票，非作废
                .filter(ticket -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_STATUS.code())))
                //过滤红票，非红票
                .filter(ticket -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(ticket, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                .map(ticket -> {
                    String ticketCode = MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code());
                    String invoiceCode = MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_CODE.code());
                    String invoiceNo = MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_NO.code());
                    // 是否一票多叠
                    if (compareConfig.isIgnoreSheet() && StringUtils.containsIgnoreCase(ticketCode, EntityMeta.TicketInvoice.code())) {
                        //如果去掉重复发票
                        return StringUtils.join(invoiceCode, "_", invoiceNo);
                    }
                    // Otherwise the id is preferred, and code_number is used only when the id is
                    // blank. StringUtils.join writes null parts as empty, so a missing code with
                    // number "9" gives "_9".
                    return StringUtils.firstNonBlank(MapUtils.getString(ticket, EntityMeta.Ticket.ID.code()), StringUtils.join(invoiceCode, "_", invoiceNo));
                })
                .distinct()
                .count();
        // Uses the same pipeline as above. The two pipelines must stay identical, or the counts
        // stop being comparable.
        List<Map<String, Object>> mainTickets = (List<Map<String, Object>>) checkParams.get("mainTickets");
        long mainTicketCount = mainTickets.stream()
                //过滤发票类型
                .filter(ticket -> settings.getInvoiceTypes().contains(MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_TYPE.code())))
                //过滤作废票，非作废
                .filter(ticket -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_STATUS.code())))
                //过滤红票，非红票
                .filter(ticket -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(ticket, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                .map(ticket -> {
                    String ticketCode = MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code());
                    String invoiceCode = MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_CODE.code());
                    String invoiceNo = MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_NO.code());
                    // 是否一票多叠
                    if (compareConfig.isIgnoreSheet() && StringUtils.containsIgnoreCase(ticketCode, EntityMeta.TicketInvoice.code())) {
                        //如果去掉重复发票
                        return StringUtils.join(invoiceCode, "_", invoiceNo);
                    }
                    return StringUtils.firstNonBlank(MapUtils.getString(ticket, EntityMeta.Ticket.ID.code()), StringUtils.join(invoiceCode, "_", invoiceNo));
                })
                .distinct()
                .count();
        // For example, 2 received against 3 main tickets gives the "fewer" failure.
        if (ticketCount < mainTicketCount) {
            return result(type, CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.LT_COUNT.getCode(), checkParams, "您收到的纸票数量少于供应商开出的数量，发票缺失，请联系供应商核对。"));
        }
        // For example, 4 received against 3 main tickets gives the "more" failure.
        if (ticketCount > mainTicketCount) {
            return result(type, CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.GT_COUNT.getCode(), checkParams, "您收到的纸票数量多于供应商开出的数量，可能存在发票漏寄或扫描错误，请核对实物。"));
        }
        // Equal counts pass, including both being 0.
        return PASS;
    }

    /**
     * Supplies the tenant's compare configuration, set through the Lombok-generated constructor.
     */
    private final ConfigService configService;

    /**
     * 提示文字
     */
    @Getter
    public enum DisplayText {
        /**
         * 数量少
         */
        LT_COUNT("数量少"),
        /**
         * 数量多
         */
        GT_COUNT("数量多");

        /**
         * The code is the key looked up in the user config's display texts, one entry for each
         * direction of mismatch.
         */
        private String code;

        DisplayText(String code) {
            this.code = code;
        }

    }

}
