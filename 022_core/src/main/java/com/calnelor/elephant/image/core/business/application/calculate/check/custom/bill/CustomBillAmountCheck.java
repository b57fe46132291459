/*
 * Checks that the summed tax amount of the document's invoices stays within a configured tolerance
 * of the summed tax amount of the main invoices. check reads the bill entity, the user settings
 * and the tenant's compare config. It then runs the same filter, de-duplicate and sum pipeline
 * over the "tickets" and "mainTickets" lists from the check params and passes both totals to
 * amountCheck. When the tolerance is exceeded, the tolerance is written back into the params
 * before the message is rendered, so the message template can show it.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.custom.bill;

import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.custom.bill.settings.BillAmountSettings;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.bill.BillCheck;
import com.calnelor.elephant.image.core.business.application.collect.compare.domain.CompareConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.imagesaas.dict.InvoiceStatus;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.imagesaas.metadata.EntityMeta.Ticket;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 发票累计税额与主发票累计税额容差校验
 */
@Component
public class CustomBillAmountCheck extends BillCheck {

    private static final Logger log = LoggerFactory.getLogger(CustomBillAmountCheck.class);

    /**
     * Serves both as the value of checkCode and as the key into the user and system config maps in
     * check.
     */
    public static final String CHECK_CODE = "custom_bill_amount_check";

    /**
     * 校验编码.
     */
    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    /**
     * 校验方法.
     * 参数: 单据信息, 发票列表, 主发票列表
     */
    @Override
    public List<CheckResult> check(CheckContext checkContext) {

        final CheckParams checkParams = checkContext.getCheckParams();

        // getOrDefault supplies an empty CheckConfigDTO when the user has no entry for this code,
        // so the settings lookup below still has an object to read from.
        final CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        final CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        // The check type resolved here is reported through result() only when the tolerance test
        // fails.
        final String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        // 单据
        Map<String, Object> billMap = (Map<String, Object>) checkParams.getEntity();

        // Without a bill entity there is nothing to compare, so the check passes.
        if (billMap == null) {
            return PASS;
        }

        // The BaseBill is used only to supply the tenant id for the compare-config dictionary
        // lookup.
        BaseBill bill = BaseBill.fromOQSMap(billMap);

        BillAmountSettings settings = userConfig.getSettings(BillAmountSettings.class);

        // A null tolerance means the check is not configured, and such bills always pass.
        if (settings.getSeparate() == null) {
            return PASS;
        }

        // 比对配置
        CompareConfig compareConfig = Optional.ofNullable(configService.selectDictObj(bill.getTenantId(), DictEnum.COMPARE_CONFIG.getCode(), CompareConfig.class)).orElse(new CompareConfig());

        // 发票
        List<Map<String, Object>> tickets = (List<Map<String, Object>>) checkParams.get("tickets");

        // 发票税额合计
        BigDecimal taxAmountTotal = tickets.stream()
                .filter(ticket -> StringUtils.containsIgnoreCase(MapUtils.getString(ticket, Ticket.TICKET_CODE.code()), EntityMeta.TicketInvoice.code()))
                // 过滤税额不是数值
                .filter(ticket -> ValidatorUtil.isAmount(MapUtils.getString(ticket, Ticket.TAX_AMOUNT.code())))
                // 过滤发票状态为作废
                .filter(ticket -> compareConfig.isIncludeVoid() ||
                        !InvoiceStatus._2.getCode().equals(MapUtils.getString(ticket, Ticket.INVOICE_STATUS.code())))
                // 过滤红冲及负数
                .filter(ticket -> compareConfig.isIncludeRed() ||
                        (!Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(ticket, Ticket.INVOICE_STATUS.code())) &&
                                BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(ticket, Ticket.AMOUNT_WITH_TAX.code()))) <= 0))
                // 按照发票代码 发票号码去重
                .collect(Collectors.toMap(ticket -> StringUtils.join(MapUtils.getString(ticket, Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(ticket, Ticket.INVOICE_NO.code())), Function.identity(), (o1, o2) -> o1))
                .values()
                .stream()
                .map(ticket -> new BigDecimal(MapUtils.getString(ticket, Ticket.TAX_AMOUNT.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // 主发票
        List<Map<String, Object>> mainTickets = (List<Map<String, Object>>) checkParams.get("mainTickets");

        // 主发票税额合计
        BigDecimal mainTaxAmountTotal = mainTickets.stream()
                .filter(ticket -> StringUtils.containsIgnoreCase(MapUtils.getString(ticket, Ticket.TICKET_CODE.code()), EntityMeta.TicketInvoice.code()))
                // 过滤税额不是数值
                .filter(ticket -> ValidatorUtil.isAmount(MapUtils.getString(ticket, Ticket.TAX_AMOUNT.code())))
                // 过滤发票状态为作废
                .filter(ticket -> compareConfig.isIncludeVoid() ||
                        !InvoiceStatus._2.getCode().equals(MapUtils.getString(ticket, Ticket.INVOICE_STATUS.code())))
                // 过滤红冲及负数
                .filter(ticket -> compareConfig.isIncludeRed() ||
                        (!Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(ticket, Ticket.INVOICE_STATUS.code())) &&
                                BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(ticket, Ticket.AMOUNT_WITH_TAX.code()))) <= 0))
                // 按照发票代码 发票号码去重
                .collect(Collectors.toMap(ticket -> StringUtils.join(MapUtils.getString(ticket, Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(ticket, Ticket.INVOICE_NO.code())), Function.identity(), (o1, o2) -> o1))
                .values()
                .stream()
                .map(ticket -> new BigDecimal(MapUtils.getString(ticket, Ticket.TAX_AMOUNT.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Both totals come from the same pipeline. It keeps tickets whose ticket code contains the
        // invoice code and whose tax amount is numeric. It drops status _2 unless includeVoid is
        // set, and drops statuses _3 and _5 or a negative amount with tax unless includeRed is
        // set. It keeps the first of any entries sharing invoice code + "_" + invoice number,
        // rounds each tax to 2 places half-up and sums from zero. For example, two entries with
        // the same code and number and tax 10.005 count once, as 10.01.
        if (!amountCheck(taxAmountTotal, mainTaxAmountTotal, settings.getSeparate())) {

            // toPlainString avoids scientific notation, so the ${separateAmount!} placeholder in
            // the message renders, for example, "0.5" rather than an exponent form.
            checkParams.put("separateAmount", settings.getSeparate().toPlainString());

            // A user display text stored under the TAX_DIFF code replaces the default message.
            // Otherwise the default template is filled from checkParams.
            return result(type, CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TAX_DIFF.getCode(), checkParams, "单据税额与发票累计税额容差大于${separateAmount!}，请检查"));

        }

        return PASS;
    }

    /**
     * Both null counts as equal, and exactly one null fails. Otherwise the absolute difference
     * must not exceed separate, with the boundary inclusive. For example, 100.00 vs 99.50 with
     * tolerance 0.50 passes, but fails with 0.49. From check, both totals start from ZERO, so an
     * empty list contributes 0 rather than null.
     */
    private boolean amountCheck(BigDecimal srcAmount, BigDecimal targetAmount, BigDecimal separate) {

        log.info("srcAmount:{}, targetAmount:{}, separate:{}", srcAmount, targetAmount, separate);

        if (srcAmount == null && targetAmount == null) {
            return true;
        }
        if (srcAmount != null && targetAmount != null) {
            return (srcAmount.subtract(targetAmount).abs()).compareTo(separate) <= 0;
        }

        return false;
    }


    /**
     * Each constant's code is the key used to look up a user-defined message in the display texts.
     */
    public enum DisplayText {

        /**
         * 总税额不一致
         */
        TAX_DIFF("总税额不一致");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }

    /**
     * Supplies the tenant's compare-config dictionary, which decides whether void and red or
     * negative invoices are counted.
     */
    private final ConfigService configService;

    public CustomBillAmountCheck(ConfigService configService) {
        this.configService = configService;
    }

}
