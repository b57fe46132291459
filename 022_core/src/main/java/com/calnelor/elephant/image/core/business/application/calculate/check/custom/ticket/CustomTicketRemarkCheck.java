/*
 * Flags an invoice or compare-invoice ticket whose remark is blank when it counts as a
 * construction-service invoice. A ticket counts as one if its special invoice flag equals the _5
 * code, or if any of its detail lines has a cargo name containing "建筑服务". The checks run in order
 * of cost: null entity, ticket code, remark and flag all come from the entity map. Only after they
 * fail to decide does it load detail rows through TicketDetailService. A failure is built with
 * result(type, display), where the text comes from the user config's display texts and falls back
 * to a default message.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.custom.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.TicketCheck;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketDetailService;
import com.calnelor.imagesaas.dict.SpecialInvoiceFlag;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 建筑服务类发票备注为空
 */
@Component
@AllArgsConstructor
public class CustomTicketRemarkCheck extends TicketCheck {

    private static final Logger log = LoggerFactory.getLogger(CustomTicketRemarkCheck.class);

    /**
     * Key used to find this check's entries in the user and system config maps, and passed to the
     * check path to resolve the result type.
     */
    public static final String CHECK_CODE = "custom_remark_check";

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
        //实体
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // A null or unlisted ticket code is not in the two-element list, so such tickets pass.
        if (!Arrays.asList(EntityMeta.TicketInvoice.code(), EntityMeta.CompareTicketInvoice.code()).contains(ticketCode)) {
            return PASS;
        }
        String remark = ticket.getString(EntityMeta.Ticket.REMARK.code());
        // isNotBlank treats a whitespace-only remark such as "  " as empty, so it goes on to the
        // construction checks.
        if (StringUtils.isNotBlank(remark)) {
            return PASS;
        }
        String specialInvoiceFlag = ticket.getString(EntityMeta.Ticket.SPECIAL_INVOICE_FLAG.code());
        // equals is called on the constant, so a missing flag simply falls through to the detail
        // lookup.
        if (SpecialInvoiceFlag._5.getCode().equals(specialInvoiceFlag)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.REMARK_EMPTY.getCode(), checkParams, "建筑服务类发票备注不能为空");
            return result(type, display);
        }
        //判定为建筑服务类发票时，判断货物服务名称是否包含建筑服务，如果包含则判定为异常。
        Long id = ticket.getLong(EntityMeta.Ticket.ID.code());
        // Details are fetched by the ticket id together with its ticket code. An empty list makes
        // anyMatch false, so the ticket passes.
        List<Map<String, Object>> details = ticketDetailService.selectTicketDetail(id, ticketCode);
        // StringUtils.contains returns false for a null cargo name, so rows without that field
        // never trigger the failure.
        if (details.stream().anyMatch(map -> StringUtils.contains(MapUtils.getString(map, EntityMeta.TicketInvoiceDetail.CARGO_NAME.code()), "建筑服务"))) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.REMARK_EMPTY.getCode(), checkParams, "建筑服务类发票备注不能为空");
            return result(type, display);
        }
        return PASS;
    }

    /**
     * Final field, set through the Lombok-generated all-args constructor that Spring uses for
     * injection.
     */
    private final TicketDetailService ticketDetailService;

    /**
     * 提示文字
     */
    @Getter
    public enum DisplayText {
        /**
         * 建筑服务类发票备注为空
         */
        REMARK_EMPTY("建筑服务类发票备注为空");

        /**
         * The code is the key looked up in the user config's display texts.
         */
        private String code;

        DisplayText(String code) {
            this.code = code;
        }

    }

}
