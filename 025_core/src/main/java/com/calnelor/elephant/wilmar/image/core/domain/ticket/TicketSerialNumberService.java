/*
 * Contract for saving, looking up, building and deleting ticket serial numbers, with no logic of
 * its own here, so the serial-number format is decided entirely by the implementation.
 */
package com.calnelor.elephant.wilmar.image.core.domain.ticket;

import com.calnelor.elephant.wilmar.image.core.repository.model.TicketSerialNumberEntity;

public interface TicketSerialNumberService {
    Long insertTicketSerialNumber(TicketSerialNumberEntity entity);

    /**
     * This overload filters by image status together with tenant code, while the one below filters
     * by bill code alone.
     */
    TicketSerialNumberEntity querySerialNumber(Integer imageStatus, String tenantCode);

    String bulidTicketFormAndTicketOtherSerialNumber(String tenantId, String billCode, String ticketCode, String insertTime, String imageStatus);

    String generateSerialNumber(String tenantCode, String formCode, String billCode, String ticketCode, String insertTime);

    boolean deleteSerialNumber(Long ticketId, String billCode);

    TicketSerialNumberEntity querySerialNumber(String billcode);

}
