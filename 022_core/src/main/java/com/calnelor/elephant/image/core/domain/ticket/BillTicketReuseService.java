/*
 * Contract for recording that a bill reuses another bill's ticket, reading and deleting such
 * records per bill, and building one from fields.
 */
package com.calnelor.elephant.image.core.domain.ticket;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BillTicketReuse;

import java.util.List;

/**
 * @description:
 *  BillTicketReuse,业务下复用了其它业务的票据信息 服务类
 */
public interface BillTicketReuseService {

    Long insertBillTicketReuse(BillTicketReuse baseBillTicketReuse);

    List<BillTicketReuse> selectBillTicketReuse(String billCode);

    Integer deleteBillTicketReuse(Long tenantId, String billCode);

    /**
     * The ticket id is passed as a String here, while the image id is a Long.
     */
    BillTicketReuse setBillTicketReuse(Long tenantId, String billCode, String ticketCode, Long imageId , String ticketId , String reuseType);
}
