/*
 * Checks that a ticket's type is allowed for the system it came from. The system config holds one
 * entry per source, each with its allowed ticket codes. That list is turned into a lookup by
 * source. The ticket's code and invoice type are then tested against the list for its own source.
 * A ticket with no entity passes.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.SettingsCommon;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.SystemOrigSettings;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.springframework.stereotype.Component;

/**
 * 发票来源发票类型校验
 */
@Component
public class SystemOrigCheck extends TicketCheck{
    public static final String CHECK_CODE = "system_orig_check";


    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE,new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE,new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE,checkContext.getCheckParams());

        JSONObject ticket = checkParams.getEntity();
        if(ticket==null){
            return PASS;
        }
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // A ticket without a source uses the empty string as its lookup key.
        String systemOrig = MapUtils.getString(ticket, EntityMeta.Ticket.SYSTEM_ORIG.code(),"");

        SystemOrigSettings settings = systemConfig.getSettings(SystemOrigSettings.class);
        // Collectors.toMap throws IllegalStateException when two settings entries share the same
        // source. It also fails on a null ticket-code list, so each source must appear once with a
        // list.
        Map<String, List<String>> systemOrigTicketCodes = settings.getSystemOrigChecks().stream()
                .collect(Collectors.toMap(s -> s.getSystemOrig(),
                        s -> s.getTicketCodes()));
        // A source with no settings entry yields null here, and that null is handed to isNeedCheck
        // as is.
        List<String> ticketCodes = systemOrigTicketCodes.get(systemOrig);
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // Here a false answer from isNeedCheck is a failure, not a skip. The source value itself
        // is the display-text key, so each source can have its own message, with the given Chinese
        // default as fallback.
        if(!SettingsCommon.isNeedCheck(ticketCodes,ticketCode,invoiceType)){
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), systemOrig, checkParams, "发票来源不允许此发票类型，请核实");
            return result(type, display);
        }
        return PASS;
    }


}
