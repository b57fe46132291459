package com.calnelor.elephant.image.core.domain.ticket;

import com.calnelor.elephant.image.core.repository.model.BillTicketReuseEntity;

import java.util.List;

/**
 * @description:
 *  BillTicketReuse,业务下复用了其它业务的票据信息 服务类
 */
public interface BillTicketReuseService {

    Long insertBillTicketReuse(BillTicketReuseEntity entity);

    /**
     * Keyed by the reuse tag alone, with no tenant.
     */
    List<BillTicketReuseEntity> selectBillTicketReuse(String reuseTag);

    Integer deleteBillTicketReuse(Long ticketId, String ticketCode);

    BillTicketReuseEntity setBillTicketReuseEntity(Long ticketId, String ticketCode, String reuseTag,
                                                   Long tenantId, String billCode, String reuseUserName);
}
