/*
 * Reports a ticket as failing this check when its recorded change list holds entries tagged with
 * this check's code. Each tagged entry gives a display-text key. The texts for those keys are
 * joined into one message. A ticket with no entity or no change value passes.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.general.utils.json.JsonUtil;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class OcrAndVerifyChangeCheck extends TicketCheck {
    public static final String CHECK_CODE = "ocr_verify_change_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE,new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE,new CheckConfigDTO());
        // The result category comes from the check path for these parameters and is passed
        // unchanged to result.
        String type = checkContext.getCheckPath().type(CHECK_CODE,checkContext.getCheckParams());

        JSONObject ticket = checkParams.getEntity();
        if(ticket==null){
            return PASS;
        }
        // A missing change field defaults to an empty string, which skips the branch below and
        // passes.
        String ticketChangeValue = MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CHANGE_VALUE.code(),"");
        if(StringUtils.isNotEmpty(ticketChangeValue)){
            // Each entry is expected to be a string that starts with the check code; the rest of
            // the string is the display-text key, so "ocr_verify_change_check_x" looks up key
            // "_x". The texts are joined with no separator, so a message ends with its own
            // delimiter if it needs one.
            String display = JsonUtil.parseArray(ticketChangeValue,String.class).stream()
                    .filter(c->StringUtils.startsWith(c,CHECK_CODE))
                    .map(c->CheckDisplay.display(userConfig.getDisplayTexts(),StringUtils.substringAfter(c,CHECK_CODE),checkParams,"识别验真不一致，请核实"))
                            .collect(Collectors.joining());
            // If the list is non-empty but no entry carries the prefix, display is the empty
            // string and result is still returned with it.
            return result(type,display);
        }
        return PASS;
    }

}
