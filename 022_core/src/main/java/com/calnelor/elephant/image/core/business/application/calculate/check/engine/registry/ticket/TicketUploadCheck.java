/*
 * Evaluates configured upload rules against the request parameters and reports the first rule that
 * matches. Every entry of checkParams.getParams() becomes a SpEL variable. The system config's
 * UploadSettings supply an ordered rule list, and each rule's expression is parsed and evaluated
 * as a Boolean in that shared context. The first true rule yields a result with its own display
 * text and default message. No match returns PASS, and any exception is logged and turned into a
 * failure result.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.UploadSettings;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * 校验：发票上传
 *
 */
@Component
public class TicketUploadCheck extends TicketBaseCheck {

    private static final Logger log = LoggerFactory.getLogger(TicketUploadCheck.class);

    public static final String CHECK_CODE = "ticket_upload_check";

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

        JSONObject ticket = checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        ExpressionParser parser = new SpelExpressionParser();
        StandardEvaluationContext context = new StandardEvaluationContext();
        // MapAccessor lets expressions read map entries as properties, so a parameter stored as a
        // Map under key p can be read as #p.amount.
        context.addPropertyAccessor(new MapAccessor());

        // 加载参数
        checkParams.getParams().entrySet().forEach(entry -> context.setVariable(entry.getKey(), entry.getValue()));

        UploadSettings uploadSettings = systemConfig.getSettings(UploadSettings.class);
        // A rule whose expression evaluates to null fails unboxing inside the filter and lands in
        // the catch, like a parse error, so a broken rule produces the fixed failure message
        // rather than PASS.
        try {
            // Rules are evaluated lazily in list order and findFirst stops at the first match:
            // with rules A (false), B (true) and C, the result uses B's text and C is never
            // parsed.
            return uploadSettings.getRules().stream()
                .filter(rule -> parser.parseExpression(rule.getExpression()).getValue(context, Boolean.class))
                .map(rule -> {
                    // The rule's displayText is the key for a user-configured override, and the
                    // rule's default message is the fallback.
                    String display = CheckDisplay.display(userConfig.getDisplayTexts(), rule.getDisplayText(),
                        checkParams, rule.getDefaultMessage());
                    return result(type, display);
                })
                .findFirst().orElse(PASS);
        } catch (Exception e) {
            log.error("上传校验异常", e);
        }

        return result(type, "上传校验异常");
    }

}
