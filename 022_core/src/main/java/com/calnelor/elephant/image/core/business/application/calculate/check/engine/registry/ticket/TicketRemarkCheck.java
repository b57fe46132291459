/*
 * Flags an invoice whose remark contains configured keywords. check reads the invoice entity from
 * the check params and passes at once when there is no entity or the remark is empty. Otherwise it
 * matches the remark against the strong and weak keyword lists in the user's RemarkSettings:
 * strong hits add an exception result and weak hits add a warning result, both to one builder. The
 * matched words are written into the check params under "remarkContainWords" so the display
 * template can show them.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.Check;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckTypeEnum;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.RemarkSettings;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * 发票备注检查器
 */
@Slf4j
@Component
public class TicketRemarkCheck extends TicketBaseCheck {

    /**
     * 检查器代码
     */
    public static final String CHECK_CODE = "ticket_remark_check";

    /**
     * 异常提示语
     */
    public enum DisplayText {

        /**
         * Its code is the key used to look up a user-defined display text for this check.
         */
        TICKET_REMARK("发票备注");
        @Getter
        private String code;

        DisplayText(String code) {
            this.code = code;
        }
    }

    /**
     * 检查器代码
     * @return 检查器代码
     */
    @Override
    public String checkCode() {
        // This code is the key for the user and system config maps, so config must be registered
        // under it.
        return CHECK_CODE;
    }

    /**
     * 查询
     * @param checkContext 上下文
     * @return 检查结果
     */
    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(checkCode(), new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(checkCode(), new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(checkCode(),checkContext.getCheckParams());
        JSONObject ticket = checkParams.getEntity();
        if (null == ticket) {
            return PASS;
        }
        // An entity without a remark field gives an empty remark and passes.
        String remark = ticket.getString(EntityMeta.Ticket.REMARK.code());
        if(ValidatorUtil.isEmpty(remark)){
            return PASS;
        }
        RemarkSettings remarkSettings = userConfig.getSettings(RemarkSettings.class);
        Check.CheckResultBuilder builder = new Check.CheckResultBuilder();
        // 备注含强关键词：异常
        List<String> strongContainWords = remarkSettings.getStrongList().stream().filter(item -> remark.contains(item)).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(strongContainWords)){
            // Hits are joined with "、", so ["A", "B"] becomes "A、B" for the template.
            checkParams.put("remarkContainWords", String.join("、", strongContainWords));
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TICKET_REMARK.getCode(), checkParams, "发票备注含关键词:${remarkContainWords!'-'}，请检查发票！");
            builder.result(CheckTypeEnum.EXCEPTION.getCode(), display);
        }
        // 备注含弱关键词：警告
        List<String> weakContainWords = remarkSettings.getWeakList().stream().filter(item -> remark.contains(item)).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(weakContainWords)){
            // This replaces the strong words in the params. The exception text was already
            // rendered, so it keeps the strong words.
            checkParams.put("remarkContainWords", String.join("、", weakContainWords));
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TICKET_REMARK.getCode(), checkParams, "发票备注含关键词:${remarkContainWords!'-'}，请检查发票！");
            builder.result(CheckTypeEnum.WARNING.getCode(), display);
        }
        // When both lists match, the built list holds both the exception and the warning.
        return builder.build();
    }
}
