/*
 * Declares three operations: saving an image with its ticket from a task file, pushing image
 * records to SharePoint, and archiving an image's source file for given tickets.
 */
package com.calnelor.elephant.wilmar.image.core.expand;

import com.calnelor.elephant.wilmar.image.core.repository.model.TaskFileEntity;

import java.util.List;
import java.util.Map;

public interface AntTicketService {

    void saveImageAndTicket(TaskFileEntity taskFileEntity);

    /**
     * Each pushed record is a string-keyed map, scoped by tenant and user code, and the Boolean
     * selects sync mode.
     */
    List<String> sendSharepoint(List<Map<String, Object>> imagePushDatas, Long tenantId, String userCode, Boolean isSync);
   /**
    * 同步图片原文件至票据池归档
    *
    * @param imageId
    * @param ticketIds
    */
    void imageSourceFileArchive(Long imageId, List<Long> ticketIds);
}
