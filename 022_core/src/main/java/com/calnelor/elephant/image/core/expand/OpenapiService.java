package com.calnelor.elephant.image.core.expand;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.openapi.entity.TicketBackResultEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import java.util.List;
import java.util.Map;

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

    /**
     * File paths (URL prefix stripped) of the images, for the SharePoint delete push.
     */
    List<String> packageSharePointDeleteInfo(Long tenantId, List<Long> imageIds);

    /**
     * The bill and its invoices as the SAP push wants them; type is the scan status sent ("01" bill, "03" images).
     */
    Map<String, Object> pushBillTicketInfoSAP(Long tenantId, String billCode, List<Long> imageIds, String type);

    /**
     * The images' tickets with their details for the EMP push; status 1 valid, 0 not.
     */
    List<Map<String, Object>> pushBillImageStructInfoEMP(Long tenantId, List<Long> imageIds, Integer status);

    /**
     * One back result (of the given type) per invoice on the images, for the purchaser push.
     */
    List<TicketBackResultEntity> setTicketBackResultEntity(Long tenantId, List<Long> imageIds, String status);
}
