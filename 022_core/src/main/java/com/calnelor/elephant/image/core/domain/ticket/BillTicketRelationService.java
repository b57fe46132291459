package com.calnelor.elephant.image.core.domain.ticket;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BillTicketRelation;

import java.time.LocalDateTime;
import java.util.List;

/**
 * @description:
 *  BillTicketRelation,业务台账业务与票据关系记录表 服务类
 */
public interface BillTicketRelationService {

    Long insertBillTicketRelation(BillTicketRelation baseBillTicketRelation);

    /**
     * Keyed by bill code alone, with no tenant.
     */
    List<BillTicketRelation> selectBillTicketRelation(String billCode);

    BillTicketRelation selectBillTicketRelationOrderByScanTime(String billCode);

    List<BillTicketRelation> selectNotSelfBillTicketRelation(String billCode, Long tenantId);

    /**
     * Deletion is scoped by tenant as well as bill code, unlike the lookup by bill code.
     */
    Integer deleteBillTicketRelation(Long tenantId, String billCode);

    /**
     * Note the order: ticketId comes before tenantId.
     */
    BillTicketRelation selectBillTicketRelationByTicketId(String ticketId , Long tenantId);

    /**
     * Takes every relation field in one call, including scan time and remark.
     */
    BillTicketRelation setBillTicketRelation(Long tenantId, String billCode, String ticketCode, Long imageId , String ticketId , String relationType , LocalDateTime scanTime , String remark);
}
