package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.Invoice;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephantarchives.entity.OriginalTicket;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * 〈票据service〉
 */
public interface TicketService {

    /**
     * @param invoice      查询实体
     * @param projectField 需要查询的字段
     * @return 票据信息
     */
    List<OriginalTicket> listOriginalTicket(Invoice invoice, String... projectField);

    /**
     * 票据信息查询
     *
     * @param invoice
     * @return
     */
    List<Map<String, Object>> listTicket(Invoice invoice);

    /**
     * <p>
     * 查询票据信息并查找影像数据返回
     * </p>
     *
     * @param ticketId
     * @param billNo
     * @return
     */
    List<ArchiveImageDto> listTicketDetails(Long ticketId, String billNo);

    /**
     * 根据票据信息查询票据图片
     *
     * @param id
     * @param archiveType
     * @param startTime
     * @param endTime
     * @return
     */
    List<ArchiveImageDto> queryTicketInfo(Long id, ArchivesTypeEnum archiveType, String startTime, String endTime);

}
