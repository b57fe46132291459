/*
 * Decides whether a ticket was edited by comparing its initial JSON snapshot with its current
 * JSON, field by field. Only the items listed in the tenant's compare configuration for the ticket
 * code are checked. modifyFlag builds a two-entry result that defaults to unchanged with an empty
 * change list, then loads the configuration. It calls compareTicketField for each configured key,
 * and that method appends differing keys to a shared list. The result holds the yes/no change flag
 * and the changed keys serialized as a JSON array.
 */
package com.calnelor.elephant.image.core.business.application.edit.compare.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCompareConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.application.edit.compare.service.TicketCompareService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TicketCompareServiceImpl implements TicketCompareService {

    private static final Logger log = LoggerFactory.getLogger(TicketCompareServiceImpl.class);

    private final ConfigService configService;

    /**
     * 根据配置校验
     */
    @Override
    public Map<String, Object> modifyFlag(String ticketInitialValue, JSONObject ticket) {
        // Both keys are filled up front so every early return still gives callers a complete
        // result meaning no change.
        Map<String, Object> update = new HashMap<>(2);
        update.put(EntityMeta.Ticket.IS_CHANGE.code(), YesNo._0.getCode());
        update.put(EntityMeta.Ticket.TICKET_CHANGE_VALUE.code(), "");
        // When the snapshot parses to null there is nothing to compare against, and the defaults
        // are returned.
        JSONObject initTicket = JSONObject.parseObject(ticketInitialValue);
        if (initTicket == null){
            return update;
        }
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // The previously stored change list is read before comparing. It is used only to carry
        // over an earlier ticket-code change.
        String ticketChangeValue = ticket.getString(EntityMeta.Ticket.TICKET_CHANGE_VALUE.code());
        List<String> modifyFieldList = new ArrayList<>();
        List<TicketCompareConfig> ticketCompareConfigList = configService.selectDict(tenantId, DictEnum.TICKET_COMPARE_CONFIG.getCode(), TicketCompareConfig.class);
        if (ValidatorUtil.isEmpty(ticketCompareConfigList)){
            return update;
        }
        // Only the first configuration with check type "1" whose entity code equals the ticket
        // code is used. Without such a match, the defaults are returned.
        TicketCompareConfig ticketCompareConfig = ticketCompareConfigList.stream().filter(item -> "1".equals(item.getCheckType()) && ticketCode.equals(item.getEntityCode())).findFirst().orElse(null);
        if (ticketCompareConfig == null){
            return update;
        }
        for (String key : ticketCompareConfig.getItems()) {
            compareTicketField(key, initTicket, ticket, modifyFieldList);
        }
        // A ticket-code change recorded earlier is kept even if the configured items do not
        // include it. The check is a substring test on the stored JSON text.
        if(ValidatorUtil.isNotEmpty(ticketChangeValue) && ticketChangeValue.contains(EntityMeta.Ticket.TICKET_CODE.code())){
            modifyFieldList.add(EntityMeta.Ticket.TICKET_CODE.code());
        }
        // For example, items [a, b] where only b differs give isChange 1 and change value ["b"].
        // No differences give 0 and "[]".
        String isChange = ValidatorUtil.isNotEmpty(modifyFieldList) ? YesNo._1.getCode() : YesNo._0.getCode();
        update.put(EntityMeta.Ticket.IS_CHANGE.code(), isChange);
        update.put(EntityMeta.Ticket.TICKET_CHANGE_VALUE.code(), JSONObject.toJSONString(modifyFieldList));
        return update;
    }

    /**
     * Appends key to modifyFieldList when the current value differs from the initial one. A key
     * absent from both objects is skipped, and a key present in only one is compared with null on
     * the other side.
     */
    public void compareTicketField(String key, JSONObject initTicket, JSONObject modifyTicket, List<String> modifyFieldList) {
        if (!initTicket.containsKey(key) && !modifyTicket.containsKey(key)) {
            return;
        }
        String initValue = initTicket.getString(key);
        String nowValue = modifyTicket.getString(key);
        log.info("----key:{},nowValue:{},initValue:{}", key, nowValue, initValue);
        // A blank current value is not a change when the initial value is blank too.
        if (StringUtils.isBlank(nowValue) && StringUtils.isBlank(initValue)) {
            return;
        }
        // Clearing a value that was filled before counts as a change.
        if (StringUtils.isBlank(nowValue) && StringUtils.isNotBlank(initValue)) {
            modifyFieldList.add(key);
            return;
        }
        // Past the two blank checks, nowValue is not blank. If both values pass isAmount, they are
        // compared by BigDecimal value, ignoring scale, so 10.0 and 10.00 count as equal.
        // Otherwise exact string equality decides, so a value filled where the initial was blank
        // is a change.
        if (ValidatorUtil.isAmount(initValue) && ValidatorUtil.isAmount(nowValue)) {
            if (new BigDecimal(nowValue).compareTo(new BigDecimal(initValue)) != 0) {
                modifyFieldList.add(key);
            }
        } else if (!nowValue.equals(initValue)) {
            modifyFieldList.add(key);
        }
    }

    public TicketCompareServiceImpl(ConfigService configService) {
        this.configService = configService;
    }
}
