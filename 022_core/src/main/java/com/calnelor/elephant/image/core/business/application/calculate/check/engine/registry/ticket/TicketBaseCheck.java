/*
 * Runs the base_check rule on one ticket held as a fastjson JSONObject in CheckParams, gathering
 * failure messages in a single list and passing their concatenation to result along with the check
 * path type. Configured SpEL rules from the system settings run first for every ticket. The ticket
 * code then picks one path. Invoice tickets get a shared number, code and tax-number check,
 * extended either by required tax numbers (when IS_PUBLIC matches IsPublic._3) or by date, amount
 * and check-code rules. Every other ticket code gets presence and amount checks per ticket family.
 * A null entity skips everything and returns PASS.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.BaseSettings;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * 基础信息校验
 */
@Component
public class TicketBaseCheck extends TicketCheck {
    /**
     * Used only when a configured SpEL rule fails to parse or evaluate in customTicketCheck.
     */
    private static final Logger log = LoggerFactory.getLogger(TicketBaseCheck.class);

    /**
     * Returned by checkCode and used to pick this check's entry from both the user and the system
     * config maps.
     */
    public static final String CHECK_CODE = "base_check";

    /**
     * Lower bound compared directly against the long read from INVOICE_DATE; an invoice date
     * strictly below it adds INVOICE_DATE_ERROR.
     */
    public static final long YEAR_2000 = 946684800000L;

    /**
     * Each constant's code is its Chinese label. That code is passed as the second argument of
     * CheckDisplay.display together with userConfig.getDisplayTexts(), while a hardcoded default
     * message goes in as the fourth argument.
     */
    public enum DisplayText {

        INVOICE_CODE_EMPTY("发票代码为空"),

        INVOICE_CODE_ERROR("发票代码不合规"),

        ALL_ELECTRIC_INVOICE_CODE_ERROR("全电发票代码不合规"),

        INVOICE_NO_EMPTY("发票号码为空"),

        INVOICE_NO_ERROR("发票号码不合规"),

        ALL_ELECTRIC_INVOICE_NO_ERROR("全电发票号码不合规"),

        PURCHASER_TAX_ERROR("购方税号不合规"),

        SELLER_TAX_ERROR("销方税号不合规"),

        PURCHASER_TAX_EMPTY("购方税号为空"),

        SELLER_TAX_EMPTY("销方税号为空"),

        INVOICE_DATE_EMPTY("开票日期为空"),

        INVOICE_DATE_ERROR("开票日期不合规"),

        AMOUNT_WITHOUT_TAX_EMPTY("不含税金额为空"),

        AMOUNT_WITHOUT_TAX_ERROR("不含税金额不合规"),

        TAX_AMOUNT_ERROR("税额不合规"),

        CHECK_CODE_EMPTY("校验码为空"),

        CHECK_CODE_ERROR("校验码不合规"),

        TRAINS_NO_EMPTY("火车票编号为空"),

        TRAINS_EMPTY("车次为空"),

        START_DATE_EMPTY("出发日期为空"),

        E_TICKET_NO_EMPTY("电子客单编号为空"),

        AMOUNT_WITH_TAX_EMPTY("含税金额为空"),

        AMOUNT_WITH_TAX_ERROR("含税金额不合规");

        /**
         * Label string returned by getCode, set once by the constructor.
         */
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
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        // getOrDefault hands back a fresh empty CheckConfigDTO when no base_check entry exists, so
        // getDisplayTexts and getSettings below are called on an object rather than on null.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        // Resolved before the null-entity test and used only when building the final result.
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        // The entity must be a fastjson JSONObject; the cast throws ClassCastException for any
        // other type.
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        // With no entity there is nothing to inspect, so the check passes without running any
        // rule, configured or built in.
        if (ticket == null) {
            return PASS;
        }
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        String isPublic = ticket.getString(EntityMeta.Ticket.IS_PUBLIC.code());
        // Shared accumulator that every sub-check appends to. Nothing is ever removed, so messages
        // keep the order in which the checks ran.
        List<String> errors = new ArrayList<>();
        // 自定义校验
        customTicketCheck(checkParams, userConfig, systemConfig, errors);
        // Configured-rule messages are already in the list for every ticket by this point. The
        // ticket code now decides the built-in path, and an invoice or compare-invoice ticket
        // never reaches unTicketInvoiceCheck because of the return below.
        if (EntityMeta.TicketInvoice.code().equals(ticketCode) ||
                EntityMeta.CompareTicketInvoice.code().equals(ticketCode)) {
            // IsPublic._3 selects the path that requires both tax numbers but skips the date,
            // amount and check-code rules. Any other IS_PUBLIC value, null included, takes
            // ticketInvoiceCheck.
            if (IsPublic._3.getCode().equals(isPublic)) {
                antTicketInvoiceCheck(checkParams, userConfig, systemConfig, errors);
            } else {
                ticketInvoiceCheck(checkParams, userConfig, systemConfig, errors);
            }
            // Collectors.joining() concatenates with no separator, so several failures become one
            // string with the messages back to back; an empty list gives an empty string.
            return result(type, errors.stream().collect(Collectors.joining()));
        }
        // Any code other than invoice or compare-invoice lands here, including codes that match
        // none of the families handled inside.
        unTicketInvoiceCheck(checkParams, userConfig, systemConfig, errors);
        return result(type, errors.stream().collect(Collectors.joining()));
    }

    /**
     * 发票基础校验
     */
    private void ticketInvoiceBaseCheck(CheckParams checkParams, CheckConfigDTO userConfig,
                                        CheckConfigDTO systemConfig, List<String> errors) {
        // Shared by both invoice paths. It validates the invoice number and invoice code by
        // invoice type, and checks tax numbers only for format, leaving their presence to the
        // caller.
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        String invoiceNo = ticket.getString(EntityMeta.Ticket.INVOICE_NO.code());
        // An empty number reports only INVOICE_NO_EMPTY, and the format rules apply only to
        // non-empty values, so one field never yields both messages.
        if (ValidatorUtil.isEmpty(invoiceNo)) {
            errors.add(CheckDisplay.display(
                    userConfig.getDisplayTexts(),
                    DisplayText.INVOICE_NO_EMPTY.getCode(),
                    checkParams,
                    "发票号码不可为空"));
        } else {
            // Number format depends on invoice type: QC and QS need exactly 20 digits, CD takes 8
            // or 9, and every other type, including a null type, needs exactly 8. For example
            // 123456789 passes for CD but fails in the last branch.
            if (Arrays.asList(InvoiceType.QC.getCode(), InvoiceType.QS.getCode()).contains(invoiceType)) {
                if (!invoiceNo.matches("^[0-9]{20}$")) {
                    errors.add(CheckDisplay.display(
                            userConfig.getDisplayTexts(),
                            DisplayText.ALL_ELECTRIC_INVOICE_NO_ERROR.getCode(),
                            checkParams,
                            "发票号码[${(entity.invoice_no)!}]不合规：全电发票号码为20位纯数字"));
                }
            } else if (InvoiceType.CD.getCode().equals(invoiceType)) {
                if (!invoiceNo.matches("^[0-9]{8,9}$")) {
                    errors.add(CheckDisplay.display(
                            userConfig.getDisplayTexts(),
                            DisplayText.ALL_ELECTRIC_INVOICE_NO_ERROR.getCode(),
                            checkParams,
                            "发票号码[${(entity.invoice_no)!}]不合规：通用电子发票号码为8位或9位纯数字"));
                }
            } else {
                if (!invoiceNo.matches("^[0-9]{8}$")) {
                    errors.add(CheckDisplay.display(
                            userConfig.getDisplayTexts(),
                            DisplayText.INVOICE_NO_ERROR.getCode(),
                            checkParams,
                            "发票号码[${(entity.invoice_no)!}]不合规：发票号码为8位纯数字"));
                }
            }
        }

        String invoiceCode = ticket.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        // Same empty-then-format split as the number. The QC and QS branch below repeats the type
        // test used for the number.
        if (ValidatorUtil.isEmpty(invoiceCode)) {
            errors.add(CheckDisplay.display(
                    userConfig.getDisplayTexts(),
                    DisplayText.INVOICE_CODE_EMPTY.getCode(),
                    checkParams,
                    "发票代码不可为空"));
        } else {
            if (Arrays.asList(InvoiceType.QC.getCode(), InvoiceType.QS.getCode()).contains(invoiceType)) {
                // For QC and QS the code is not numeric; only the exact literal 全电发票 is accepted.
                if (!"全电发票".equals(invoiceCode)) {
                    errors.add(CheckDisplay.display(
                            userConfig.getDisplayTexts(),
                            DisplayText.ALL_ELECTRIC_INVOICE_CODE_ERROR.getCode(),
                            checkParams,
                            "发票代码[${(entity.invoice_code)!}]不合规：全电发票代码为“全电发票”"));
                }
            } else {
                if (!invoiceCode.matches("^[0-9]{10}|[0-9]{12}$")) {
                    errors.add(CheckDisplay.display(
                            userConfig.getDisplayTexts(),
                            DisplayText.INVOICE_CODE_ERROR.getCode(),
                            checkParams,
                            "发票代码[${(entity.invoice_code)!}]不合规：发票代码为10或12位纯数字"));
                }
            }
        }

        // 购方税号： 15,16,17,18,19,20位，数字或者大写字母组合
        String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        // Empty tax numbers are accepted here. A present value must be 15 to 20 characters long
        // and contain only digits and uppercase ASCII letters. An 18-character value with one
        // lowercase letter fails the pattern, and a 14-digit value fails the length test.
        if (ValidatorUtil.isNotEmpty(purchaserTaxNo)) {
            if (!Arrays.asList(15, 16, 17, 18, 19, 20).contains(purchaserTaxNo.length()) ||
                    !purchaserTaxNo.matches("^[0-9A-Z]+$")) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.PURCHASER_TAX_ERROR.getCode(),
                        checkParams,
                        "购方税号[${(entity.purchaser_tax_no)!}]不合规：购方税号为长度15/16/17/18/19/20数字或大写英文字母组合"));
            }
        }

        // 销方税号： 15,16,17,18,19,20位，数字或者大写字母组合
        String sellerTaxNo = ticket.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        // Same rule as the purchaser tax number, reported under SELLER_TAX_ERROR.
        if (ValidatorUtil.isNotEmpty(sellerTaxNo)) {
            if (!Arrays.asList(15, 16, 17, 18, 19, 20).contains(sellerTaxNo.length()) ||
                    !sellerTaxNo.matches("^[0-9A-Z]+$")) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.SELLER_TAX_ERROR.getCode(),
                        checkParams,
                        "销方税号[${(entity.seller_tax_no)!}]不合规：销方税号为长度15/16/17/18/19/20数字或大写英文字母组合"));
            }
        }
    }

    /**
     * 发票校验：在基础校验上要求购销方税号不可为空
     */
    private void antTicketInvoiceCheck(CheckParams checkParams, CheckConfigDTO userConfig,
                                       CheckConfigDTO systemConfig, List<String> errors) {
        // Base checks run first, so their messages come before the two emptiness messages added
        // here.
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        ticketInvoiceBaseCheck(checkParams, userConfig, systemConfig, errors);

        // 购方税号：不可为空
        String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        // Together with the base step's format check, an empty tax number yields only this empty
        // message, and a badly formed one yields only the format message.
        if (ValidatorUtil.isEmpty(purchaserTaxNo)) {
            errors.add(CheckDisplay.display(
                    userConfig.getDisplayTexts(),
                    DisplayText.PURCHASER_TAX_EMPTY.getCode(),
                    checkParams,
                    "购方税号不可为空"));
        }
        // 销方税号：不可为空
        String sellerTaxNo = ticket.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        if (ValidatorUtil.isEmpty(sellerTaxNo)) {
            errors.add(CheckDisplay.display(
                    userConfig.getDisplayTexts(),
                    DisplayText.SELLER_TAX_EMPTY.getCode(),
                    checkParams,
                    "销方税号不可为空"));
        }
    }

    /**
     * 发票校验
     */
    private void ticketInvoiceCheck(CheckParams checkParams, CheckConfigDTO userConfig,
                                    CheckConfigDTO systemConfig, List<String> errors) {
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        // On this path tax numbers stay optional; the invoice type decides which amount and
        // check-code rules apply below.
        ticketInvoiceBaseCheck(checkParams, userConfig, systemConfig, errors);

        // 开票日期： 不可为空
        Long invoiceDate = ticket.getLong(EntityMeta.Ticket.INVOICE_DATE.code());
        if (ValidatorUtil.isEmpty(invoiceDate)) {
            errors.add(CheckDisplay.display(
                    userConfig.getDisplayTexts(),
                    DisplayText.INVOICE_DATE_EMPTY.getCode(),
                    checkParams,
                    "开票日期不可为空"));
        }
        // 开票日期：2000-01-01日前不合规
        if (invoiceDate != null && invoiceDate < YEAR_2000) {
            errors.add(CheckDisplay.display(
                    userConfig.getDisplayTexts(),
                    DisplayText.INVOICE_DATE_ERROR.getCode(),
                    checkParams,
                    "发票日期不合规"));
        }

        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // Read as a string so emptiness and format can be tested before any numeric conversion.
        String amountWithoutTax = ticket.getString(EntityMeta.Ticket.AMOUNT_WITHOUT_TAX.code());

        // 发票类型为 S、SE、SZ 时，不含税金额不可为空
        if (Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SE.getCode(),
                InvoiceType.SZ.getCode()).contains(invoiceType)) {
            if (ValidatorUtil.isEmpty(amountWithoutTax)) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.AMOUNT_WITHOUT_TAX_EMPTY.getCode(),
                        checkParams,
                        "不含税金额不可为空"));
            }
        }

        // 发票类型为 S、SE、SZ 时，不含税金额合规校验
        if (Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SE.getCode(),
                InvoiceType.SZ.getCode()).contains(invoiceType)) {
            // The value must pass ValidatorUtil.isAmount and must not convert to exactly 0.0
            // through getDoubleValue. So even if isAmount accepts 0.00, the second test still
            // rejects it. Only exact zero is refused numerically here, unlike the with-tax rule,
            // which also refuses negatives.
            if (ValidatorUtil.isNotEmpty(amountWithoutTax)) {
                if (!ValidatorUtil.isAmount(amountWithoutTax) ||
                        ticket.getDoubleValue(EntityMeta.Ticket.AMOUNT_WITHOUT_TAX.code()) == 0d) {
                    errors.add(CheckDisplay.display(
                            userConfig.getDisplayTexts(),
                            DisplayText.AMOUNT_WITHOUT_TAX_ERROR.getCode(),
                            checkParams,
                            "不含税金额不符合基础规则校验"));
                }
            }
        }

        // 税额不为空，税额合规校验
        String taxAmount = ticket.getString(EntityMeta.Ticket.TAX_AMOUNT.code());
        // Tax amount is optional for every invoice type. Only a non-empty value is tested, and a
        // zero tax amount is not rejected here.
        if (ValidatorUtil.isNotEmpty(taxAmount)) {
            if (!ValidatorUtil.isAmount(taxAmount)) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.TAX_AMOUNT_ERROR.getCode(),
                        checkParams,
                        "税额不符合基础规则校验"));
            }
        }

        // 校验码
        String checkCode = ticket.getString(EntityMeta.Ticket.CHECK_CODE.code());

        // 发票类型为 C、CE、CB、CJ、CT、CZ 时，校验码不可为空
        if (Arrays.asList(InvoiceType.C.getCode(), InvoiceType.CE.getCode(), InvoiceType.CB.getCode(),
                InvoiceType.CJ.getCode(), InvoiceType.CT.getCode(), InvoiceType.CZ.getCode()).contains(invoiceType)) {
            // CB requires a check code like the other five types but has its own length rule
            // further down.
            if (ValidatorUtil.isEmpty(checkCode)) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.CHECK_CODE_EMPTY.getCode(),
                        checkParams,
                        "校验码不可为空"));
            }
        }

        // 发票类型为 C、CE、CJ、CT、CZ 时，校验码为6至20位字母、数字或下划线
        if (Arrays.asList(InvoiceType.C.getCode(), InvoiceType.CE.getCode(),
                InvoiceType.CJ.getCode(), InvoiceType.CT.getCode(),
                InvoiceType.CZ.getCode()).contains(invoiceType)) {
            if (ValidatorUtil.isNotEmpty(checkCode)) {
                // \\w matches ASCII letters, digits and underscore, so abc_12 (six characters)
                // passes, while abc-12 fails on the hyphen and a 21-character value fails on
                // length.
                if (!checkCode.matches("^\\w{6,20}$")) {
                    errors.add(CheckDisplay.display(
                            userConfig.getDisplayTexts(),
                            DisplayText.CHECK_CODE_ERROR.getCode(),
                            checkParams,
                            "校验码不符合基础规则校验"));
                }
            }
        }

        // 发票类型为 CB 时，校验码为5位字母、数字或下划线
        if (Arrays.asList(InvoiceType.CB.getCode()).contains(invoiceType)) {
            if (ValidatorUtil.isNotEmpty(checkCode)) {
                // CB needs exactly five word characters: ab_12 passes, abc_12 fails on length.
                if (!checkCode.matches("^\\w{5}$")) {
                    errors.add(CheckDisplay.display(
                            userConfig.getDisplayTexts(),
                            DisplayText.CHECK_CODE_ERROR.getCode(),
                            checkParams,
                            "校验码不符合基础规则校验"));
                }
            }
        }
    }

    /**
     * 非发票校验
     */
    private void unTicketInvoiceCheck(CheckParams checkParams, CheckConfigDTO userConfig,
                                      CheckConfigDTO systemConfig, List<String> errors) {
        // Families are matched by ticket code, and each plain code is listed with its Compare
        // counterpart so both are treated alike.
        JSONObject ticket = (JSONObject) checkParams.getEntity();

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // 机动车、二手车、定额、客运、机打、出租车票据：发票号码、代码不可为空
        if (Arrays.asList(
                EntityMeta.TicketVehicle.code(),
                EntityMeta.TicketUsedCar.code(),
                EntityMeta.TicketQuota.code(),
                EntityMeta.TicketBus.code(),
                EntityMeta.TicketMachine.code(),
                EntityMeta.TicketTaxi.code(),
                EntityMeta.CompareTicketVehicle.code(),
                EntityMeta.CompareTicketUsedCar.code(),
                EntityMeta.CompareTicketQuota.code(),
                EntityMeta.CompareTicketBus.code(),
                EntityMeta.CompareTicketMachine.code(),
                EntityMeta.CompareTicketTaxi.code()).contains(ticketCode)) {
            // 发票号码
            String invoiceNo = ticket.getString(EntityMeta.Ticket.INVOICE_NO.code());
            // Vehicle, used car, quota, bus, machine and taxi tickets need both number and code
            // present; no format is checked on either.
            if (ValidatorUtil.isEmpty(invoiceNo)) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.INVOICE_NO_EMPTY.getCode(),
                        checkParams,
                        "发票号码不可为空"));
            }
            // 发票代码
            String invoiceCode = ticket.getString(EntityMeta.Ticket.INVOICE_CODE.code());
            if (ValidatorUtil.isEmpty(invoiceCode)) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.INVOICE_CODE_EMPTY.getCode(),
                        checkParams,
                        "发票代码不可为空"));
            }
        } else if (EntityMeta.TicketTrain.code().equals(ticketCode) ||
                EntityMeta.CompareTicketTrain.code().equals(ticketCode)) {
            // 火车票：票编号、车次、出发日期不可为空
            String invoiceNo = ticket.getString(EntityMeta.Ticket.INVOICE_NO.code());
            // Train tickets keep their ticket number in the INVOICE_NO field but report
            // TRAINS_NO_EMPTY instead of INVOICE_NO_EMPTY.
            if (ValidatorUtil.isEmpty(invoiceNo)) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.TRAINS_NO_EMPTY.getCode(),
                        checkParams,
                        "火车票编号不可为空"));
            }

            // 车次
            String trains = ticket.getString(EntityMeta.TicketTrain.TRAINS.code());
            if (ValidatorUtil.isEmpty(trains)) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.TRAINS_EMPTY.getCode(),
                        checkParams,
                        "车次不可为空"));
            }

            // 出发日期
            String startDate = ticket.getString(EntityMeta.TicketTrain.START_DATE.code());
            if (ValidatorUtil.isEmpty(startDate)) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.START_DATE_EMPTY.getCode(),
                        checkParams,
                        "出发日期不可为空"));
            }
        } else if (EntityMeta.TicketPlane.code().equals(ticketCode) ||
                EntityMeta.CompareTicketPlane.code().equals(ticketCode)) {
            // 电子客单编号
            String eInvoiceNo = ticket.getString(EntityMeta.TicketPlane.E_TICKET_NO.code());
            // Plane tickets need only the e-ticket number. Their codes are absent from the amount
            // list below, so no amount rule applies to them.
            if (ValidatorUtil.isEmpty(eInvoiceNo)) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.E_TICKET_NO_EMPTY.getCode(),
                        checkParams,
                        "电子客单编号不可为空"));
            }
        } else if (EntityMeta.TicketToll.code().equals(ticketCode) ||
                EntityMeta.CompareTicketToll.code().equals(ticketCode)) {
            // 发票号码
            String invoiceNo = ticket.getString(EntityMeta.Ticket.INVOICE_NO.code());
            // Toll tickets need only the invoice number, with no code check.
            if (ValidatorUtil.isEmpty(invoiceNo)) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.INVOICE_NO_EMPTY.getCode(),
                        checkParams,
                        "发票号码不可为空"));
            }
        }

        // 含税金额
        String amountWithTax = ticket.getString(EntityMeta.Ticket.AMOUNT_WITH_TAX.code());
        // 以下票据含税金额不可为空且须合规
        if (Arrays.asList(
                EntityMeta.TicketVehicle.code(),
                EntityMeta.TicketUsedCar.code(),
                EntityMeta.TicketQuota.code(),
                EntityMeta.TicketBus.code(),
                EntityMeta.TicketMachine.code(),
                EntityMeta.TicketTaxi.code(),
                EntityMeta.TicketTrain.code(),
                EntityMeta.TicketToll.code(),
                EntityMeta.CompareTicketVehicle.code(),
                EntityMeta.CompareTicketUsedCar.code(),
                EntityMeta.CompareTicketQuota.code(),
                EntityMeta.CompareTicketBus.code(),
                EntityMeta.CompareTicketMachine.code(),
                EntityMeta.CompareTicketTaxi.code(),
                EntityMeta.CompareTicketTrain.code(),
                EntityMeta.CompareTicketToll.code()).contains(ticketCode)) {
            // Applies to the six families from the first branch plus train and toll. Any other
            // ticket code, plane included, skips both amount rules.
            if (ValidatorUtil.isEmpty(amountWithTax)) {
                errors.add(CheckDisplay.display(
                        userConfig.getDisplayTexts(),
                        DisplayText.AMOUNT_WITH_TAX_EMPTY.getCode(),
                        checkParams,
                        "含税金额不可为空"));
            }

            // 含税金额合规校验
            if (ValidatorUtil.isNotEmpty(amountWithTax)) {
                // Here the numeric test rejects zero and negatives alike, so -1 or 0 adds
                // AMOUNT_WITH_TAX_ERROR even when isAmount accepts the text.
                if (!ValidatorUtil.isAmount(amountWithTax) ||
                        ticket.getDoubleValue(EntityMeta.Ticket.AMOUNT_WITH_TAX.code()) <= 0d) {
                    errors.add(CheckDisplay.display(
                            userConfig.getDisplayTexts(),
                            DisplayText.AMOUNT_WITH_TAX_ERROR.getCode(),
                            checkParams,
                            "含税金额不符合基础规则校验"));
                }
            }
        }
    }

    /**
     * 自定义校验
     */
    private void customTicketCheck(CheckParams checkParams, CheckConfigDTO userConfig,
                                   CheckConfigDTO systemConfig, List<String> errors) {
        // Rules come from the system config's BaseSettings; the user config only supplies display
        // texts for their messages.
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        BaseSettings baseSettings = systemConfig.getSettings(BaseSettings.class);
        baseSettings.getCheckRules().forEach(checkRule -> {
            // Returning from the lambda skips this rule group and moves to the next. A group
            // applies only when its invoiceTypes list contains the ticket's invoice type.
            if (!checkRule.getInvoiceTypes().contains(invoiceType)) {
                return;
            }
            // A new parser and evaluation context are built per rule, so variables set for one
            // rule cannot carry over to the next.
            checkRule.getRules().forEach(rule -> {
                //创建表达式解析器，这个一般是执行表达式的工具
                ExpressionParser parser = new SpelExpressionParser();
                //这个类似jstl的上下文，你需要把你的实体类、或者用到的数据放进去，然后表达式才能知道去哪里取值
                StandardEvaluationContext context = new StandardEvaluationContext();
                // MapAccessor lets an expression read map entries as properties, for example a key
                // of a map-valued variable.
                context.addPropertyAccessor(new MapAccessor());
                // Each check-params entry becomes a SpEL variable, written in an expression as
                // #key. No root object is set, so expressions reach data only through these
                // variables.
                for (Map.Entry<String, Object> entry : checkParams.getParams().entrySet()) {
                    context.setVariable(entry.getKey(), entry.getValue());
                }

                try {
                    //解析那个表达式,并传入你想要执行的类，然后根据表达式获取对应的结果
                    boolean checkResult = parser.parseExpression(rule.getExpression()).getValue(context, Boolean.class);
                    // A true result marks a failure. The rule's displayText and defaultMessage
                    // then go to CheckDisplay.display the same way the built-in checks pass
                    // theirs.
                    if (checkResult) {
                        errors.add(CheckDisplay.display(
                                userConfig.getDisplayTexts(),
                                rule.getDisplayText(),
                                checkParams,
                                rule.getDefaultMessage()));
                    }
                } catch (Exception e) {
                    // A parse or evaluation failure is logged with its expression and adds a
                    // generic message. forEach then continues with the remaining rules, so one bad
                    // expression does not stop the others.
                    log.error(String.format("基础校验异常，expression：%s", rule.getExpression()), e);
                    errors.add("基础校验异常");
                }
            });
        });
    }
}
