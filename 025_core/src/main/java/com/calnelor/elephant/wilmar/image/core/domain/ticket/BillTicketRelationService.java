package com.calnelor.elephant.wilmar.image.core.domain.ticket;

import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketRelationEntity;

import java.util.Date;
import java.util.List;

/**
 * Contract for the rows that tie a ticket to a bill through a repeat tag; these rows are what
 * groups repeated tickets together.
 */
public interface BillTicketRelationService {
    /**
     * 插入发票与订单唯一标签关系
     * @param entity 参数
     * @return number
     */
    Long insertBillTicketRelation(BillTicketRelationEntity entity);

    /**
     * 根据重复标签获取发票与唯一标签关系集合
     * @param repeatTag
     * @return
     */
    List<BillTicketRelationEntity> selectBillTicketRelation(String repeatTag);


    /**
     * 根据重复标签获取最低扫描时间发票与唯一标签关系对象
     * @param repeatTag 重复标签
     * @return
     */
    BillTicketRelationEntity selectBillTicketRelationOrderByScanTime(String repeatTag);

    /**
     * 根据重复标签与发票id排除自身发票，获取其它有效重复发票记录
     * @param repeatTag 重复标签
     * @param ticketId 发票id
     * @return
     */
    List<BillTicketRelationEntity> selectNotSelfBillTicketRelation(String repeatTag, Long ticketId);

    /**
     * 根据重复标签、发票id获取发票与唯一标签关系对象
     * @param repeatTag 重复标签
     * @param ticketId 发票id
     * @return
     */
    BillTicketRelationEntity selectBillTicketRelationByTicketId(String repeatTag, Long ticketId);

    /**
     * 根据发票id与发票类型复核后删除发票与订单唯一标签关系
     * @param ticketId 发票id
     * @param ticketCode 发票类型
     */
    Integer deleteBillTicketRelation(Long ticketId, String ticketCode);


    /**
     * 设置发票与订单唯一标签关系对象
     * @param ticketId 发票id
     * @param ticketCode 发票类型
     * @param repeatTag 重复标签
     * @param tenantId 租户id
     * @param billCode 订单号
     * @param userName 用户名
     * @param scanCreateTime 扫描时间
     * @param batchNo 批次号
     * @return
     */
    BillTicketRelationEntity
        setBillTicketRelationEntity(Long ticketId, String ticketCode, String repeatTag,
                                    Long tenantId, String billCode, String userName, Date scanCreateTime, String batchNo);
}
