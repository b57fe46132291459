package com.calnelor.elephant.wilmar.image.core.domain.ticket;

import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketReuseEntity;

import java.util.List;

/**
 * Contract for the rows that tie a reused used-car ticket to a bill through a reuse tag; several
 * bills can share one ticket under the same tag.
 */
public interface BillTicketReuseService {

    /**
     * 插入二手车发票与订单复用关系
     * @param entity 参数
     * @return number
     */
    Long insertBillTicketReuse(BillTicketReuseEntity entity);

    /**
     * 根据复用标签获取二手车发票与订单复用关系集合
     * @param reuseTag 二手车发票复用标签
     * @return
     */
    List<BillTicketReuseEntity> selectBillTicketReuse(String reuseTag);


    /**
     * 根据发票id与发票类型复核后删除复用票与订单关联关系
     * @param ticketId 二手车发票id
     * @param ticketCode 发票code
     */
    Integer deleteBillTicketReuse(Long ticketId, String ticketCode);


    /**
     * 设置二手车复用票唯一标签关系对象
     * @param ticketId 发票id
     * @param ticketCode 发票类型
     * @param reuseTag 二手车复用标签
     * @param tenantId 租户id
     * @param billCode 订单号
     * @param userName 用户名
     * @return
     */
    BillTicketReuseEntity
        setBillTicketReuseEntity(Long ticketId, String ticketCode, String reuseTag,
                                    Long tenantId, String billCode, String userName);
}
