package com.calnelor.elephant.wilmar.image.core.domain.ticket;

import com.calnelor.elephant.wilmar.image.core.repository.model.EpmTicketRecordEntity;

import java.util.List;

/**
 * Contract for the record table of tickets still to be written back; a row is removed by id once
 * its write-back is done.
 */
public interface EpmTicketRecordService {


    /**
     * 插入扫描发票到四张票关联表mysql
     * @param entity 数据
     * @return sizie
     */
    Long insertTicket(EpmTicketRecordEntity entity);

    /**
     * c-eport未回写数据
     * @return 数据
     */
    List<EpmTicketRecordEntity> selectNeedHandleTicket();

    /**
     * 根据id删除已回写到c-eport关联表数据
     * @param id 发票id
     * @return 数据
     */
    Integer deleteById(Long id);

    /**
     * 根据发票id校验是否存在关联表数据
     * @param ticketId 发票id
     * @return 数据
     */
    boolean checkHaveTicket(String ticketId);

    /**
     * 更新状态调接口成功次数、接口失败原因
     * @param entity 更新数据
     * @return null
     */
    boolean updateTicketSelective(EpmTicketRecordEntity entity);
}
