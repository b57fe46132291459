package com.calnelor.elephant.image.core.domain.ticket;

import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;

import java.util.Date;
import java.util.List;

/**
 * @description:
 *  BillTicketRelation,业务台账业务与票据关系记录表 服务类
 */
public interface BillTicketRelationService {

    Long insertBillTicketRelation(BillTicketRelationEntity entity);

    /**
     * Keyed by the repeat tag alone, with no tenant.
     */
    List<BillTicketRelationEntity> selectBillTicketRelation(String reapeatTag);

    BillTicketRelationEntity selectBillTicketRelationOrderByScanTime(String reapeatTag);

    List<BillTicketRelationEntity> selectNotSelfBillTicketRelation(String reapeatTag, Long ticketId);

    /**
     * Deletion is scoped by ticket id and ticket code.
     */
    Integer deleteBillTicketRelation(Long ticketId, String ticketCode);

    BillTicketRelationEntity selectBillTicketRelationByTicketId(String reapeatTag, Long ticketId);

    /**
     * Builds the relation from its fields in one call, including scan time and batch number.
     */
    BillTicketRelationEntity setBillTicketRelationEntity(Long ticketId, String ticketCode, String repeatTag, Long tenantId,
                                                         String billCode, String repeatUserName, Date scanCreateTime, String batchNo);
}
