package com.calnelor.elephant.image.core.expand;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import java.util.List;

/**
 * Ticket status and reuse handling for bills reached through the open API.
 */
public interface OpenapiService {

    void unHookImageReReuse(Long tenantId, String billCode);

    /**
     * isReuseList holds the tickets to be marked reused when the bill's images are hooked.
     */
    void hookImageReReuse(Long tenantId, String billCode, List<TicketEntity> isReuseList);

    String handleTicketStatus(Long tenantId, List<Long> ticketIdList, ExtStatusEnum status, String billCode, String type);

    /**
     * Same as the overload above, with the acting user id supplied.
     */
    String handleTicketStatus(Long tenantId, List<Long> ticketIdList, ExtStatusEnum status, String billCode, String type, String userId);

    /**
     * Fills the purchaser's company number and org and the seller's number into an invoice or vehicle ticket.
     */
    void getCompanyNo(Long tenantId, String ticketCode, JSONObject jsonObject);
}
