/*
 * Contract for ticket source-file records: insert returns the new Long id, and records are then
 * read singly or in bulk by id, found by tenant, ticket code and invoice numbers, updated by id,
 * or deleted.
 */
package com.calnelor.elephant.image.core.domain.ticket;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketSourceFile;

import java.util.List;
import java.util.Map;

/**
 * @description:
 *  TicketSourceFile,票据来源文件表 服务类
 */
public interface TicketSourceFileService {

    Long insertSourceFile(TicketSourceFile baseTicketSourceFile);

    List<TicketSourceFile> selectSourceFileByCodeNo(Long tenantId, String ticketCode,String invoiceNo, String invoiceNoes);

    Integer deleteSourceFileById(Long id);

    TicketSourceFile selectById(Long id);

    List<TicketSourceFile> selectByIds(List<Long> ids);

    /**
     * The map holds the field values to write onto the record with this id.
     */
    Integer updateTicketSourceFile(Long id, Map<String,Object> map);
}
