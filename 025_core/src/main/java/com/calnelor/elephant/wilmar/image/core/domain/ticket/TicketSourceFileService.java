package com.calnelor.elephant.wilmar.image.core.domain.ticket;

import com.calnelor.elephant.wilmar.image.core.repository.model.TicketSourceFileEntity;

import java.util.List;

/**
 * Contract for the original source files of scanned tickets, looked up by id or by tenant, bill,
 * ticket code and source number.
 */
public interface TicketSourceFileService {


    /**
     * 插入扫描发票原始文件
     * @param entity 数据
     * @return sizie
     */
    Long insertSourceFile(TicketSourceFileEntity entity);

    /**
     * 根据发票code查询原始文件集合
     * @param tenantId 租户id
     * @param billCode 订单红明细号
     * @param ticketCode 发票code
     * @param sourceNo 原始文件类型
     * @return list
     * */
    List<TicketSourceFileEntity> selectSourceFileByCodeNo(Long tenantId, String billCode, String ticketCode, String sourceNo);

    /**
     * 根据id删除发票原始文件
     * @param id 原始文件Id
     * @return List
     */
    Integer deleteSourceFileById(Long id);

    /**
     * 根据原始文件id查询原始文件
     * @param id 原始文件id
     * @return 文件信息
     */
    TicketSourceFileEntity selectById(Long id);

    /**
     * 批量查询发票原始文件
     * @param ticketSourceIds 原始文件Id
     * @return list
     */
    List<TicketSourceFileEntity> selectByIds(List<Long> ticketSourceIds);
}
