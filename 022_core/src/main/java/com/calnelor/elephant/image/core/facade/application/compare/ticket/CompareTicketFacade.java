/*
 * Declares ticket operations: lookup by check task id, saving a verification result, reading
 * ticket and invoice type settings per tenant and page code, listing a bill's tickets in base or
 * full form, saving a virtual ticket for an image, and fetching hooked tickets.
 */
package com.calnelor.elephant.image.core.facade.application.compare.ticket;

import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketVerifyInfo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.CompareImage;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import java.util.List;
import java.util.Map;

/**
 * 业务处理入口
 */
public interface CompareTicketFacade {

    Map<String, Object> selectTicketByCheckTaskId(String checkTaskId);

    Integer updateVerifyResult(TicketVerifyInfo ticketVerifyInfo);

    List<TicketTypeConfig> getTicketTypeList(Long tenantId, String pageCode);

    List<TicketTypeConfig> getInvoiceTypeList(Long tenantId, String pageCode);

    List<Map<String, Object>> getBaseTicketListByBillCode(Long tenantId, String billCode);

    List<Map<String, Object>> getTicketListByBillCode(Long tenantId, String billCode);

    /**
     * Overloaded so either image model, ImageEntity or CompareImage, can be saved with an image
     * id, and each returns a Long.
     */
    Long saveTicketVirtual(ImageEntity image, Long imageId);

    Long saveTicketVirtual(CompareImage image, Long imageId);

    List<TicketEntity> selectHookedTicket();

}
