package com.calnelor.elephant.image.core.expand.compare.impl.billimageticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckExecutor;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.compare.domain.CompareConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.consts.Constants;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.imagesaas.dict.CheckCategory;
import com.calnelor.imagesaas.dict.InvoiceStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.metadata.EntityMeta;

import io.vavr.Tuple2;
import java.math.BigDecimal;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Chosen when several CompareBillImageTicketService beans exist, and marked as the default for
 * dispatch.
 */
@Primary
@Dispatch(isDefault = true)//默认选择
@Service
public class DefaultCompareBillImageTicketServiceImpl implements CompareBillImageTicketService {

    @Autowired
    private ConfigService configService;

    @Autowired
    private CheckExecutor checkExecutor;

    /**
     * Fills the bill-level counts and amounts into jsonObject. Amounts come from two ticket lists:
     * tickets feeds the bill's own totals and mainBillInfo._2 feeds the coop totals. Both lists
     * and images must be non-null, because size() and stream() are called on them directly.
     */
    private void collectCount(BaseBill bill, List<Image> images, List<Map<String, Object>> tickets,
                              Tuple2<Map<String, Object>, List<Map<String, Object>>> mainBillInfo, JSONObject jsonObject) {
        //影像数
        jsonObject.put(EntityMeta.BaseBill.IMAGE_COUNT.code(), images.size());
        //票据数
        jsonObject.put(EntityMeta.BaseBill.TICKET_COUNT.code(), tickets.size());
        //电票数
        long electricCount = tickets.stream().filter(t -> Constants.ELECTRIC_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code()))).count();
        jsonObject.put(EntityMeta.BaseBill.ELECTRIC_COUNT.code(), electricCount);
        //纸票数 = 票据数-电票数
        long paperCount = tickets.size() - electricCount;
        // Any ticket whose type is not in the electric set counts as paper, including tickets with
        // no type. As a result, the electric and paper counts always add up to the ticket count.
        jsonObject.put(EntityMeta.BaseBill.PAPER_COUNT.code(), paperCount);
        //是否有新增
        String isAdd = tickets.stream().filter(t -> YesNo._1.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.IS_ADD.code()))).count() > 0 ? YesNo._1.getCode() : YesNo._0.getCode();
        // Set to yes if at least one ticket is marked as added, otherwise no.
        jsonObject.put(EntityMeta.BaseBill.IS_ADD.code(), isAdd);
        //是否有变更
        String isChange = tickets.stream().filter(t -> YesNo._1.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.IS_CHANGE.code()))).count() > 0 ? YesNo._1.getCode() : YesNo._0.getCode();
        // Set to yes if at least one ticket is marked as changed, otherwise no.
        jsonObject.put(EntityMeta.BaseBill.IS_CHANGE.code(), isChange);
        //配置信息获取，若没有配置则new一个对象
        CompareConfig compareConfig = Optional.ofNullable(configService.selectDictObj(bill.getTenantId(), DictEnum.COMPARE_CONFIG.getCode(), CompareConfig.class)).orElse(new CompareConfig());

        //普票总金额
        BigDecimal normalAmountWithTax = tickets.stream()
                                                .filter(t -> Constants.NORMAL_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code())))
                                                .filter(t -> ValidatorUtil.isAmount(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())))
                                                .filter(t -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())))
                                                .filter(t -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                                                //根据发票代码+发票编号去重，防止存在重复的票据
                                                .collect(Collectors.toMap(t -> StringUtils.join(new String[]{MapUtils.getString(t, EntityMeta.Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(t, EntityMeta.Ticket.INVOICE_NO.code())}), Function.identity(), (o1, o2) -> o1))
                                                .values()
                                                .stream()
                                                .map(t -> new BigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                                                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Each total first keeps only tickets of the right type with a valid amount. Void tickets
        // (status _2) are dropped unless includeVoid is set. With includeRed off, a ticket is
        // dropped when its status is _3 or _5, or when its amount with tax is negative. This is
        // because && binds tighter than ||. Duplicates with the same invoice code and number are
        // then reduced to the first one seen. Each amount is rounded to 2 places HALF_UP before
        // summing, so 1.005 + 1.005 gives 1.01 + 1.01 = 2.02, not 2.01. An empty or fully filtered
        // list sums to zero.
        jsonObject.put(EntityMeta.BaseBill.NORMAL_AMOUNT_WITH_TAX.code(), normalAmountWithTax);
        //专票总金额
        BigDecimal specialAmountWithTax = tickets.stream()
                                                 .filter(t -> Constants.SPECIAL_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code())))
                                                 .filter(t -> ValidatorUtil.isAmount(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())))
                                                 .filter(t -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())))
                                                 .filter(t -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                                                 //根据发票代码+发票编号去重，防止存在重复的票据
                                                 .collect(Collectors.toMap(t -> StringUtils.join(new String[]{MapUtils.getString(t, EntityMeta.Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(t, EntityMeta.Ticket.INVOICE_NO.code())}), Function.identity(), (o1, o2) -> o1))
                                                 .values()
                                                 .stream()
                                                 .map(t -> new BigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                                                 .reduce(BigDecimal.ZERO, BigDecimal::add);
        jsonObject.put(EntityMeta.BaseBill.SPECIAL_AMOUNT_WITH_TAX.code(), specialAmountWithTax);
        //专票总税额
        BigDecimal specialTaxAmount = tickets.stream()
                                             .filter(t -> Constants.SPECIAL_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code())))
                                             .filter(t -> ValidatorUtil.isAmount(MapUtils.getString(t, EntityMeta.Ticket.TAX_AMOUNT.code())))
                                             .filter(t -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())))
                                             .filter(t -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                                             //根据发票代码+发票编号去重，防止存在重复的票据
                                             .collect(Collectors.toMap(t -> StringUtils.join(new String[]{MapUtils.getString(t, EntityMeta.Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(t, EntityMeta.Ticket.INVOICE_NO.code())}), Function.identity(), (o1, o2) -> o1))
                                             .values()
                                             .stream()
                                             .map(t -> new BigDecimal(MapUtils.getString(t, EntityMeta.Ticket.TAX_AMOUNT.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                                             .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The red filter for tax totals checks the sign of the amount with tax, not the tax
        // amount, so a ticket is kept or dropped by the same rule as in the amount totals. Only
        // the validity check and the summed field use TAX_AMOUNT.
        jsonObject.put(EntityMeta.BaseBill.SPECIAL_TAX_AMOUNT.code(), specialTaxAmount);

        //协作金额
        List<Map<String, Object>> mainTickets = mainBillInfo._2;
        //协作票据普票总金额
        BigDecimal coopNormalAmountWithTax = mainTickets.stream()
                                                        .filter(t -> Constants.NORMAL_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code())))
                                                        .filter(t -> ValidatorUtil.isAmount(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())))
                                                        .filter(t -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())))
                                                        .filter(t -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                                                        //根据发票代码+发票编号去重，防止存在重复的票据
                                                        .collect(Collectors.toMap(t -> StringUtils.join(new String[]{MapUtils.getString(t, EntityMeta.Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(t, EntityMeta.Ticket.INVOICE_NO.code())}), Function.identity(), (o1, o2) -> o1))
                                                        .values()
                                                        .stream()
                                                        .map(t -> new BigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Same rules as the bill's own normal total, but applied to the coop ticket list.
        // compareConfig is read once above and shared by all six totals, so every total uses the
        // same include flags.
        jsonObject.put(EntityMeta.BaseBill.COOP_NORMAL_AMOUNT_WITH_TAX.code(), coopNormalAmountWithTax);
        //协作票据专票总金额
        BigDecimal coopSpecialAmountWithTax = mainTickets.stream()
                                                         .filter(t -> Constants.SPECIAL_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code())))
                                                         .filter(t -> ValidatorUtil.isAmount(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())))
                                                         .filter(t -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())))
                                                         .filter(t -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                                                         //根据发票代码+发票编号去重，防止存在重复的票据
                                                         .collect(Collectors.toMap(t -> StringUtils.join(new String[]{MapUtils.getString(t, EntityMeta.Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(t, EntityMeta.Ticket.INVOICE_NO.code())}), Function.identity(), (o1, o2) -> o1))
                                                         .values()
                                                         .stream()
                                                         .map(t -> new BigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                                                         .reduce(BigDecimal.ZERO, BigDecimal::add);
        jsonObject.put(EntityMeta.BaseBill.COOP_SPECIAL_AMOUNT_WITH_TAX.code(), coopSpecialAmountWithTax);
        //协作票据专票总税额
        BigDecimal coopSpecialTaxAmount = mainTickets.stream()
                                                     .filter(t -> Constants.SPECIAL_INVOICE_TYPE.contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_TYPE.code())))
                                                     .filter(t -> ValidatorUtil.isAmount(MapUtils.getString(t, EntityMeta.Ticket.TAX_AMOUNT.code())))
                                                     .filter(t -> compareConfig.isIncludeVoid() || !InvoiceStatus._2.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())))
                                                     .filter(t -> compareConfig.isIncludeRed() || !Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(MapUtils.getString(t, EntityMeta.Ticket.INVOICE_STATUS.code())) && BigDecimal.ZERO.compareTo(StringHelp.safeStringToBigDecimal(MapUtils.getString(t, EntityMeta.Ticket.AMOUNT_WITH_TAX.code()))) <= 0)
                                                     //根据发票代码+发票编号去重，防止存在重复的票据
                                                     .collect(Collectors.toMap(t -> StringUtils.join(new String[]{MapUtils.getString(t, EntityMeta.Ticket.INVOICE_CODE.code()), "_", MapUtils.getString(t, EntityMeta.Ticket.INVOICE_NO.code())}), Function.identity(), (o1, o2) -> o1))
                                                     .values()
                                                     .stream()
                                                     .map(t -> new BigDecimal(MapUtils.getString(t, EntityMeta.Ticket.TAX_AMOUNT.code())).setScale(2, BigDecimal.ROUND_HALF_UP))
                                                     .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The coop tax total also keys its red check on the amount with tax. Any filter change
        // must be kept in step across all six blocks, or the bill and coop totals will stop being
        // comparable.
        jsonObject.put(EntityMeta.BaseBill.COOP_SPECIAL_TAX_AMOUNT.code(), coopSpecialTaxAmount);
    }

    /**
     * Merges the exception keys and warning keys of all flagged tickets into comma-separated
     * strings on the bill.
     */
    private void collectExceptionAndWarning(List<Map<String, Object>> tickets, JSONObject jsonObject) {
        // With no tickets, both fields are still written as empty strings, so the bill never keeps
        // stale keys.
        if (tickets.size() <= 0) {
            jsonObject.put(EntityMeta.BaseBill.TICKET_EXCEPTION.code(), "");
            jsonObject.put(EntityMeta.BaseBill.TICKET_WARNING.code(), "");
            return;
        }
        //异常集合
        Set<String> exceptionKeys = tickets.stream()
                                           .filter(t -> YesNo._1.getCode().equals(t.get(EntityMeta.Ticket.EXCEPTION_STATUS.code())))
                                           .filter(t -> ValidatorUtil.isNotEmpty(t.get(EntityMeta.Ticket.EXCEPTION_KEY.code())))
                                           .map(t -> t.get(EntityMeta.Ticket.EXCEPTION_KEY.code()).toString().split(","))
                                           .collect(HashSet::new, (set, arr) -> set.addAll(Arrays.asList(arr)), AbstractCollection::addAll);
        //警告集合
        Set<String> warningKeys = tickets.stream()
                                         .filter(t -> YesNo._1.getCode().equals(t.get(EntityMeta.Ticket.WARNING_STATUS.code())))
                                         .filter(t -> ValidatorUtil.isNotEmpty(t.get(EntityMeta.Ticket.WARNING_KEY.code())))
                                         .map(t -> t.get(EntityMeta.Ticket.WARNING_KEY.code()).toString().split(","))
                                         .collect(HashSet::new, (set, arr) -> set.addAll(Arrays.asList(arr)), AbstractCollection::addAll);
        // Keys are split on commas and gathered in a HashSet. This means a key shared by several
        // tickets appears once, and the output order is not fixed. If tickets exist but none is
        // flagged, the result is an empty string.
        jsonObject.put(EntityMeta.BaseBill.TICKET_EXCEPTION.code(), org.springframework.util.StringUtils.collectionToCommaDelimitedString(exceptionKeys));
        jsonObject.put(EntityMeta.BaseBill.TICKET_WARNING.code(), org.springframework.util.StringUtils.collectionToCommaDelimitedString(warningKeys));
    }


    //组票生成规则检验
    @Override
    public JSONObject checkBill(String tenantCode, CheckParams checkParams) {
        // Runs the bill-category checks. The result maps each check type code to its own map of
        // key to message.
        Map<String, Map<String, String>> checkResult = checkExecutor.check(tenantCode, CheckCategory.COMPARE_BILL.getCode(), checkParams);
        //组装更新参数
        JSONObject update = new JSONObject();
        // Every type, even one CheckTypeEnum does not know, gets a <type>_key field with the
        // comma-joined keys and a <type>_detail field with the JSON of the full map. Only known
        // types go on to fill the info fields below.
        checkResult.forEach((type, typeResult) -> {
            update.put(type + "_key", org.springframework.util.StringUtils.collectionToCommaDelimitedString(typeResult.keySet()));
            update.put(type + "_detail", JSON.toJSONString(typeResult));
            CheckTypeEnum checkTypeEnum = CheckTypeEnum.fromCode(type);
            if (checkTypeEnum == null) return;
            // Messages are joined with ';' in the map's own iteration order. An empty map gives an
            // empty string, which still overwrites the info field.
            String info = typeResult.isEmpty() ? "" : String.join(";", typeResult.values());
            switch (checkTypeEnum) {
                case EXCEPTION:
                    update.put(EntityMeta.BaseBill.EXCEPTION_INFO.code(), info);
                    break;
                case WARNING:
                    update.put(EntityMeta.BaseBill.WARNING_INFO.code(), info);
                    break;
                default:
            }
        });
        //是否有异常 = 票据存在异常或者组票异常信息不为空 ? Yes : No
        List<Map<String, Object>> tickets = (List<Map<String, Object>>) checkParams.get("tickets");
        // checkParams must hold a non-null list under "tickets", or this stream throws. Only
        // tickets whose exception status equals the yes code are counted.
        long exceptionCount = tickets.stream().filter(t -> YesNo._1.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.EXCEPTION_STATUS.code()))).count();
        // A bill-level exception counts as one extra exception on top of the flagged tickets. If
        // the check returned no EXCEPTION type, the info field is absent, getString gives null,
        // and nothing is added.
        if (StringUtils.isNotBlank(update.getString(EntityMeta.BaseBill.EXCEPTION_INFO.code()))) {
            exceptionCount++;
        }
        update.put(EntityMeta.BaseBill.EXCEPTION_COUNT.code(), exceptionCount);
        // For example, two flagged tickets plus non-blank bill info give a count of 3 and a yes
        // flag. With zero flagged tickets and blank info, the count is 0 and the flag is no.
        String isException = exceptionCount > 0 ? YesNo._1.getCode() : YesNo._0.getCode();
        update.put(EntityMeta.BaseBill.IS_EXCEPTION.code(), isException);
        //是否有警告 = 票据存在警告或者组票警告信息不为空 ? Yes : No
        long warningCount = tickets.stream().filter(t -> YesNo._1.getCode().equals(MapUtils.getString(t, EntityMeta.Ticket.WARNING_STATUS.code()))).count();
        // Same rule as for exceptions: non-blank bill-level warning info adds one to the count of
        // warning tickets.
        if (StringUtils.isNotBlank(update.getString(EntityMeta.BaseBill.WARNING_INFO.code()))) {
            warningCount++;
        }
        update.put(EntityMeta.BaseBill.WARNING_COUNT.code(), warningCount);
        String isWarning = warningCount > 0 ? YesNo._1.getCode() : YesNo._0.getCode();
        update.put(EntityMeta.BaseBill.IS_WARNING.code(), isWarning);
        // The result holds only the fields computed here. The caller applies it as an update to
        // the bill.
        return update;
    }

}
