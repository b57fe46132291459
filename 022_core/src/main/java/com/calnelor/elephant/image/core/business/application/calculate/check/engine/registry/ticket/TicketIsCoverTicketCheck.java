/*
 * Reports a ticket whose is-cover-ticket flag is set, returning a guidance message rather than
 * rejecting it for missing data. check pulls the entity from the context and passes when the
 * entity is null or the flag is anything other than true. Otherwise it resolves display text
 * through CheckDisplay, using this class's DisplayText key and the user's configured texts. It
 * then wraps that text with the path type through the inherited result helper.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 是覆盖发票校验
 */
@Component
public class TicketIsCoverTicketCheck extends TicketCheck {

    public static final String CHECK_CODE = "is_cover_ticket_check";

    /**
     * 显示说明
     */
    public enum DisplayText {
        IS_COVER_TICKET("是覆盖发票");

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
        // 获取上下文用户配置
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        // The check path chooses the result type from this check's code and the current parameters
        // before the entity is even inspected.
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        // 获取实体
        JSONObject ticket = checkParams.getEntity();
        if(ticket == null) {
            return PASS;
        }

        Boolean isCoverTicket = ticket.getBoolean(EntityMeta.Ticket.IS_COVER_TICKET.code());
        // Boolean.TRUE.equals keeps a missing or null field on the PASS branch instead of throwing
        // on unboxing.
        if(!Boolean.TRUE.equals(isCoverTicket)) {
            return PASS;
        }

        String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.IS_COVER_TICKET.getCode(), checkParams, "系统检测到您已在其他单据上重复上传此发票，为方便您提交单据，系统已帮您选择一条合适的数据，请您点击提交按钮，直接提交此单据。");
        return result(type, display);
    }
}
