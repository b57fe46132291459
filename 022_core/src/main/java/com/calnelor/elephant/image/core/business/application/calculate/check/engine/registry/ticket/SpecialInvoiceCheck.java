/*
 * Runs per-item rules on the special-industry detail lines of an invoice-type ticket. The ticket's
 * special-invoice flag selects the first matching rule set from the system settings. The detail
 * lines are then fetched from SpecialInvoiceService by ticket id. Each rule's SpEL expression is
 * evaluated once per detail line, with the current line stored under "special" in the shared
 * CheckParams. The distinct failure messages are joined into one result. A failed query or an
 * empty detail list gives a single fixed message instead, and no rule is run.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.BaseSettings;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.SpecialInvoiceService;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

@AllArgsConstructor
@Slf4j
@Component
public class SpecialInvoiceCheck extends TicketCheck {

    public static final String CHECK_CODE = "special_invoice_check";

    private final SpecialInvoiceService specialInvoiceService;

    /**
     * 特殊行业发票明细
     */
    @AllArgsConstructor
    public enum DisplayText {
        /**
         * Each constant's code is the key looked up in the user's display texts, so a user can
         * override the default message for that case.
         */
        QUERY_ERROR("特殊行业发票明细查询异常"),
        QUERY_EMPTY("特殊行业发票明细为空"),
        CHECK_ERROR("特殊行业发票明细检测异常");

        @Getter
        private String code;
    }

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {

        // 检测参数
        CheckParams checkParams = checkContext.getCheckParams();

        // 检测用户配置
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());

        // 检测系统配置
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());

        // 检测类型
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        // 明细发票
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (null == ticket) {
            return PASS;
        }

        // Only entities whose ticket code is the invoice entity code are checked; attachments,
        // sales lists and other ticket kinds pass straight through.
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        if (!EntityMeta.TicketInvoice.code().equals(ticketCode)) {
            return PASS;
        }

        String specialInvoiceFlag = ticket.getString(EntityMeta.Ticket.SPECIAL_INVOICE_FLAG.code());
        BaseSettings baseSettings = systemConfig.getSettings(BaseSettings.class);
        // When several rules list the same flag, only the first in configured order is used. A
        // flag that no rule lists means the ticket passes.
        Optional<BaseSettings.CheckRule> checkRuleOptional = baseSettings.getCheckRules().stream().filter(r -> r.getSpecialInvoiceFlags().contains(specialInvoiceFlag)).findFirst();
        if (!checkRuleOptional.isPresent()) {
            return PASS;
        }

        BaseSettings.CheckRule checkRule = checkRuleOptional.get();
        if (CollectionUtils.isEmpty(checkRule.getRules())) {
            return PASS;
        }

        String ticketId = ticket.getString(EntityMeta.Ticket.ID.code());
        UltramanSpecialInvoiceResponse<UltramanSpecialInvoiceDTO> response = specialInvoiceService.searchSpecialInvoice(ticketId);
        // The service marks success with the code "1"; any other code is reported as a query error
        // rather than being treated as an empty result.
        if (!"1".equals(response.getCode())) {
            return result(type, CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.QUERY_ERROR.code, checkParams, "特殊行业发票明细查询异常，请尝试点击[编辑]再点击[保存]"));
        }
        if (null == response.getResult() || CollectionUtils.isEmpty(response.getResult().getSpecialAdditionContent())) {
            return result(type, CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.QUERY_EMPTY.code, checkParams, "特殊行业发票明细不能为空"));
        }

        // 发票自定义检测
        List<Map<String, Object>> contentList = response.getResult().getSpecialAdditionContent();
        List<String> errors = customCheck(contentList, userConfig, checkRule, checkParams);

        // Duplicate messages are dropped and the rest are concatenated with no separator. For
        // example, rule A failing on two lines and rule B on one gives "AB" when the two A
        // messages are identical.
        return result(type, errors.stream().distinct().collect(Collectors.joining()));
    }

    /**
     * 发票自定义检测.
     *
     * @param contentList 明细内容
     * @param userConfig  用户配置
     * @param checkRule   检测规则
     * @param checkParams 检测参数
     * @return 错误信息
     */
    private List<String> customCheck(List<Map<String, Object>> contentList, CheckConfigDTO userConfig, BaseSettings.CheckRule checkRule, CheckParams checkParams) {
        // Gets one entry for every (detail line, rule) pair that fails or throws, so the list can
        // exceed the rule count when there are several lines.
        List<String> errors = new ArrayList<>();

        // 依次校验
        contentList.forEach(item -> {

            // 发票明细缓存.
            checkParams.put("special", new JSONObject(item));

            // 依次校验子规则
            checkRule.getRules().forEach(rule -> {
                // A fresh context per rule picks up the "special" value just put for this line.
                // MapAccessor lets expressions read map keys as properties, such as
                // #special.someKey.
                ExpressionParser parser = new SpelExpressionParser();
                StandardEvaluationContext context = new StandardEvaluationContext();
                context.addPropertyAccessor(new MapAccessor());
                checkParams.getParams().entrySet().forEach(entry -> context.setVariable(entry.getKey(), entry.getValue()));
                try {
                    // A true result means the rule is violated. A null result fails on unboxing
                    // and lands in the catch like any parse or evaluation error.
                    boolean checkResult = parser.parseExpression(rule.getExpression()).getValue(context, Boolean.class);

                    // 校验不通过
                    if (checkResult) {
                        errors.add(CheckDisplay.display(userConfig.getDisplayTexts(), rule.getDisplayText(), checkParams, rule.getDefaultMessage()));
                    }
                } catch (Exception e) {
                    log.error(String.format("特殊行业发票明细检测异常，expression：%s", rule.getExpression()), e);
                    // An expression error adds the generic check-error message and does not stop
                    // the remaining rules or lines.
                    errors.add(CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.CHECK_ERROR.code, checkParams, "特殊行业发票明细检测异常，请尝试点击[编辑]再点击[保存]"));
                }
            });
        });

        return errors;
    }

}
