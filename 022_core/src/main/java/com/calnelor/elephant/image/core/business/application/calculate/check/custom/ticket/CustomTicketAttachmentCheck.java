/*
 * Decides whether an invoice needs attachments scanned. An invoice whose image already has
 * attachments or sales lists passes at once. Otherwise its detail lines are loaded and each line
 * is checked for office-supply cargo names, accommodation tax names and a batch unit. Then two
 * invoice-level rules run: an IM invoice over 1000, and a sales-list flag. Messages are split into
 * exceptions and warnings, concatenated per severity and returned as one result set.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.custom.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.Check;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.TicketCheck;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 发票-附件齐整校验，若不齐整提示补扫附件
 * 参数: 发票信息
 */
@Component
public class CustomTicketAttachmentCheck extends TicketCheck {

    private static final Logger log = LoggerFactory.getLogger(CustomTicketAttachmentCheck.class);

    /**
     * Serves as checkCode and as the key into the user and system config maps.
     */
    public static final String CHECK_CODE = "custom_attachment_check";

    /**
     * 校验编码.
     */
    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    /**
     * 校验方法.
     * 参数: 发票信息
     */
    @Override
    public List<CheckResult> check(CheckContext checkContext) {

        final CheckParams checkParams = checkContext.getCheckParams();

        // An empty CheckConfigDTO stands in when the user has no entry for this code, so
        // display-text lookups fall back to the default messages.
        final CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        final CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());

        // The entity is expected to be a JSONObject. A missing entity passes without any queries.
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }
        // ticketId selects the detail lines to load, and tenantId scopes the attachment lookup.
        Long ticketId = ticket.getLong(EntityMeta.Ticket.ID.code());
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());

        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        Integer isSalesList = ticket.getInteger(EntityMeta.Ticket.IS_SALES_LIST.code());
        Long imageId = ticket.getLong(EntityMeta.Ticket.IMAGE_ID.code());
        Integer isReplace = ticket.getInteger(EntityMeta.Ticket.IS_REPLACE.code());
        // Group 2 of simpleNameRegex and group 1 of simpleReplaceNameRegex hold the tax name
        // tested below.
        String simpleNameRegex = "(\\*)(.+?)(\\*)";
        String simpleReplaceNameRegex = "(.+)(\\*)";
        // 当发票已有附件或销货清单时，直接通过，不再进行校验
        if (ValidatorUtil.isNotEmpty(imageId) && imageId > 0) {
            // Only a positive image id triggers the lookup. Any returned attachment or sales list
            // passes the invoice and skips every rule below.
            List<ImageEntity> imageEntityList = imageService.selectTicketAttachmentAndSalesList(tenantId, Arrays.asList(imageId));
            if (imageEntityList.size() > 0) {
                return PASS;
            }
        }
        // The invoice-detail entity class must be resolved first because selectTicketDetail
        // queries by it.
        IEntityClass entityClass = ticketDetailService.entityDetailClass(EntityMeta.TicketInvoiceDetail.code());
        List<Map<String, Object>> ticketDetailList = ticketDetailService.selectTicketDetail(entityClass,ticketId);
        // Office supplies, an IM amount over 1000 and the sales-list flag are exceptions.
        // Accommodation and a batch unit are warnings.
        List<String> exceptions = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        for (Map<String, Object> ticketDetail : ticketDetailList) {
            // 明细是否包含“办公用品” 问题描述:明细有办公用品，请补扫附件
            String cargoName = StringHelp.safeToString(ticketDetail.get(EntityMeta.TicketInvoiceDetail.CARGO_NAME.code()));
            // The detail rules apply only to invoice types S, C, CZ and SZ. Each matching line
            // adds its own message, so two office-supply lines produce two messages.
            if (Arrays.asList(InvoiceType.S.getCode(), InvoiceType.C.getCode(), InvoiceType.CZ.getCode(),InvoiceType.SZ.getCode()).contains(invoiceType) && ValidatorUtil.isNotEmpty(cargoName) && cargoName.contains("办公用品")) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.DETAILS_OFFICE.getCode(), checkParams, "该发票货物名称为“办公用品”，请补扫附件");
                exceptions.add(display);
            }

        // A missing isReplace is treated as not replaced. Replaced items are matched on the text before the last
        // '*', so "住宿服务*客房" yields group 1 "住宿服务". Other items are matched on the first "*...*"
        // segment, so "*住宿服务*客房费" yields group 2 "住宿服务".
        if (isReplace != null && isReplace.equals(1)) {
            //当发票项目类型为替换项目时 ,判断替换项目名称是否包含指定值
            Pattern pattern = Pattern.compile(simpleReplaceNameRegex);
            // The greedy group runs to the last '*', so "a*b*c" gives group 1 "a*b", and the test
            // is whether that text contains 住宿服务.
            Matcher matcher = pattern.matcher(cargoName);
            if (Arrays.asList(InvoiceType.S.getCode(), InvoiceType.C.getCode(), InvoiceType.CZ.getCode(),InvoiceType.SZ.getCode()).contains(invoiceType) && matcher.find() && matcher.groupCount() > 1 && matcher.group(1).contains("住宿服务")) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.DETAILS_STAY.getCode(), checkParams, "该发票税编名称为“住宿服务”，请补扫附件");
                warnings.add(display);
            }
        }else {
            //明细是否包含 "*住宿服务*"  注意要正则表达式判断 问题描述:税编为住宿服务，请补扫附件
            Pattern pattern = Pattern.compile(simpleNameRegex);
            // The lazy middle group stops at the next '*', so "*a*b*" gives group 2 "a". Only the
            // first starred segment is tested.
            Matcher matcher = pattern.matcher(cargoName);
            if (Arrays.asList(InvoiceType.S.getCode(), InvoiceType.C.getCode(), InvoiceType.CZ.getCode(),InvoiceType.SZ.getCode()).contains(invoiceType) && matcher.find() && matcher.groupCount() > 1 && matcher.group(2).contains("住宿服务")) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.DETAILS_STAY.getCode(), checkParams, "该发票税编名称为“住宿服务”，请补扫附件");
                warnings.add(display);
            }
        }



            // 明细单位为“批”的发票 问题描述:明细单位为“批”，请补扫附件
            String quantityUnit = StringHelp.safeToString(ticketDetail.get(EntityMeta.TicketInvoiceDetail.QUANTITY_UNIT.code()));
            // The test is contains, so any unit text that includes 批 triggers the warning.
            if (Arrays.asList(InvoiceType.S.getCode(), InvoiceType.C.getCode(), InvoiceType.CZ.getCode(),InvoiceType.SZ.getCode()).contains(invoiceType) && ValidatorUtil.isNotEmpty(quantityUnit) && quantityUnit.contains("批")) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.DETAILS_UNIT_BATCH.getCode(), checkParams, "该发票单位为“批”，请补扫附件");
                warnings.add(display);
            }
        }

        // 发票类型为IM，且含税金额大于1000 问题描述:含税金额大于1000，请补扫附件
        if (invoiceType != null && invoiceType.equals(InvoiceType.IM.getCode()) && ticket.getBigDecimal(EntityMeta.Ticket.AMOUNT_WITH_TAX.code()) != null && ticket.getBigDecimal(EntityMeta.Ticket.AMOUNT_WITH_TAX.code()).compareTo(BigDecimal.valueOf(1000L)) ==1) {
            // compareTo(...) == 1 is a strict greater-than that ignores scale. An amount of
            // 1000.00 does not trigger the exception, but 1000.01 does.
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.AMOUNT_WITH_TAX_BIG.getCode(), checkParams, "该发票含税金额大于1000，请补扫附件");
            exceptions.add(display);
        }

        // 发票类型为S、C、CZ、SZ且销货清单=1 问题描述:应有销货清单，请补扫附件
        if (Arrays.asList(InvoiceType.S.getCode(), InvoiceType.C.getCode(), InvoiceType.CZ.getCode(),InvoiceType.SZ.getCode()).contains(invoiceType) && isSalesList != null && isSalesList.equals(YesOrNoEnum.YES.getCode())) {
            // Only a sales-list flag equal to the YES code triggers the exception, and a null flag
            // is skipped.
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.IS_SALES_LIST.getCode(), checkParams, "该发票货物名称为“详见销货清单”，请补扫附件");
            exceptions.add(display);
        }


        // Messages of each severity are joined with no separator. With no findings, both
        // severities receive empty strings.
        return new Check.CheckResultBuilder()
                .result(CheckTypeEnum.EXCEPTION.getCode(), exceptions.stream().collect(Collectors.joining()))
                .result(CheckTypeEnum.WARNING.getCode(), warnings.stream().collect(Collectors.joining()))
                .build();
    }

    /**
     * Each constant's code is the key used to find a user-defined message, and the inline default
     * applies when none is configured.
     */
    public enum DisplayText {

        /**
         * 明细有办公用品
         */
        DETAILS_OFFICE("明细有办公用品"),

        /**
         * 含税金额大于1000
         */
        AMOUNT_WITH_TAX_BIG("含税金额大于1000"),

        /**
         * 应有销货清单
         */
        IS_SALES_LIST("应有销货清单"),

        /**
         * 明细有住宿服务
         */
        DETAILS_STAY("明细有住宿服务"),

        /**
         * 明细单位为批
         */
        DETAILS_UNIT_BATCH("明细单位为批");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }

    /**
     * imageService finds existing attachments or sales lists, and ticketDetailService loads the
     * invoice detail lines.
     */
    private final ImageService imageService;
    private final TicketDetailService ticketDetailService;

    public CustomTicketAttachmentCheck(ImageService imageService, TicketDetailService ticketDetailService) {
        this.imageService = imageService;
        this.ticketDetailService = ticketDetailService;

    }
}
