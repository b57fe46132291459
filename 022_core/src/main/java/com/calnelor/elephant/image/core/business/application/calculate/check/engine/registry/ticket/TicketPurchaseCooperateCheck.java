/*
 * Flags an invoice or vehicle-invoice ticket in one of two cases: the seller does not cooperate
 * with the purchaser, or the purchase-side invoice record carries no business order number. Both
 * companies are resolved by tax number through CompanyService. Their host tenant and company ids
 * go into a CooperateRequest, and CooperateService answers whether the pair cooperates. A
 * non-cooperating pair is reported only when the user's TicketPurchaseCooperateSettings enable it,
 * while a cooperating pair goes on to a PurchaseService invoice lookup. Any exception along the
 * way becomes an EXCEPTION-typed result instead of propagating.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.TicketPurchaseCooperateSettings;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.infrastructure.domain.cooperate.CooperateRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceMainDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.CompanyService;
import com.calnelor.elephant.image.core.business.infrastructure.port.CooperateService;
import com.calnelor.elephant.image.core.business.infrastructure.port.PurchaseService;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.exception.BusinessException;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 进项协同检查
 */
@Component
public class TicketPurchaseCooperateCheck extends TicketCheck {

    private static final Logger log = LoggerFactory.getLogger(TicketPurchaseCooperateCheck.class);

    /**
     * 检查代码
     */
    public static final String CHECK_CODE = "purchase_cooperate_check";

    @Autowired
    private PurchaseService purchaseService;
    @Autowired
    private CompanyService companyService;
    @Autowired
    private CooperateService cooperateService;
    @Autowired
    private ConfigService configService;
    /**
     * 展示文本
     */
    public enum DisplayText {
        /**
         * Each constant's code is the key looked up in the user's configured display texts, and
         * each call pairs it with a built-in default message.
         */
        PURCHASE_INVOICE_EMPTY("供应商未回填发票"),
        NOT_COOPERATE_INVOICE("非协同供应商发票"),;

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
        //1. 加载检查配置
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        // Result type used when the check fails, derived from the check path for these params; the
        // catch blocks report under the EXCEPTION code instead.
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        //3. 具体检查过程
        JSONObject ticket = checkParams.getEntity();
        // A context with no entity has nothing to check and passes.
        if (ticket == null) {
            return PASS;
        }

        // 仅检查发票和机动车发票
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Exact-match filter on the ticket code: any other code, including null, passes without
        // calling any service.
        if (!Arrays.asList(EntityMeta.TicketInvoice.code(),
                EntityMeta.TicketVehicle.code()).contains(ticketCode)) {
            return PASS;
        }

        String tenantCode = ticket.getString(EntityMeta.Ticket.TENANT_CODE.code());
        String tenantId = ticket.getString(EntityMeta.Ticket.TENANT_ID.code());
        String invoiceCode = ticket.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        String invoiceNo = ticket.getString(EntityMeta.Ticket.INVOICE_NO.code());
        String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        String sellerTaxNo = ticket.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        try {
            // A tax number with no company record yields an empty CompanyDto. Its ids are then
            // converted with 0L as the fallback, so an unknown seller is sent as sellerTenantId 0
            // and sellerCompanyId 0.
            CompanyDto purchaserCompanyDto = Optional.ofNullable(companyService.getCompanyInfo(purchaserTaxNo)).orElse(new CompanyDto());
            CompanyDto sellerCompanyDto = Optional.ofNullable(companyService.getCompanyInfo(sellerTaxNo)).orElse(new CompanyDto());
            CooperateRequest cooperateRequest = CooperateRequest.builder()
                    .purchaserTenantId(GeneralUtil.toLongValue(purchaserCompanyDto.getHostTenantId(), 0L))
                    .sellerTenantId(GeneralUtil.toLongValue(sellerCompanyDto.getHostTenantId(), 0L))
                    .purchaserCompanyId(GeneralUtil.toLongValue(purchaserCompanyDto.getCompanyId(), 0L))
                    .sellerCompanyId(GeneralUtil.toLongValue(sellerCompanyDto.getCompanyId(), 0L))
                    .build();
            // Whether the pair cooperates is decided by CooperateService from these four ids
            // alone.
            boolean cooperateFlag = cooperateService.getCooperateFlag(cooperateRequest);

            // 非协同发票，且设置非协同发票需要校验，需要触发非协同的提示
            if (!cooperateFlag) {
                // Settings are read only on the non-cooperating branch; when the
                // notCooperateInvoice flag is off, such an invoice passes silently.
                TicketPurchaseCooperateSettings settings = userConfig.getSettings(TicketPurchaseCooperateSettings.class);
                if (settings.isNotCooperateInvoice()) {
                    String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NOT_COOPERATE_INVOICE.getCode(), checkParams, "当前供应商未注册协同平台，请联系供应商退票重开。");
                    return result(type, display);
                }
                return PASS;
            }

            // Reached only for cooperating pairs; the invoice is looked up by tenant code, tenant
            // id, invoice code and invoice number.
            InvoiceResponse response = purchaseService.findInvoice(tenantCode, tenantId, invoiceCode, invoiceNo);
            InvoiceMainDTO invoiceMain = null;
            // A null response or an empty result leaves invoiceMain null, which falls through to
            // the not-backfilled result below.
            if (response != null && ValidatorUtil.isNotEmpty(response.getResult())) {
                invoiceMain = response.getResult();
            }

            // 若业务订单号不为空，说明项目匹配成功
            if (null != invoiceMain && StringUtils.isNotBlank(invoiceMain.getBizOrderNo())) {
                return PASS;
            }

        } catch (BusinessException e) {
            // Business errors surface their own message. The catch below handles every other
            // exception, including ones from the company and cooperation lookups, with a fixed
            // message.
            return result(CheckTypeEnum.EXCEPTION.getCode(), e.getMessage());
        } catch (Exception e) {
            return result(CheckTypeEnum.EXCEPTION.getCode(), "查询进项发票异常;");
        }

        // Reached when no invoice was found or its bizOrderNo is blank; reports the
        // supplier-not-backfilled text under the path's result type.
        String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.PURCHASE_INVOICE_EMPTY.getCode(), checkParams, "供应商未回填发票，请联系供应商回填发票");
        return result(type, display);
    }


}
