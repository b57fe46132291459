/*
 * Read contract for an archive's files, its volume operation log, and the approval operation logs
 * of any entity type. Both log queries take a sort field and a sort direction.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveFileDto;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeOperateLogDto;

import java.util.List;
import java.util.Map;

public interface UnVoucherVolumeQueryFacade {

    List<ArchiveFileDto> queryArchiveFileInfo(Long archiveId);

    List<VolumeOperateLogDto> queryOperateLogByVolumeId(Long archiveId, String orderBy, String order);

    /**
     * The entity type and id pick whose approval logs are read.
     */
    List<Map<String, Object>> queryApprovalOperateLog(EntityEnum entityEnum, Long entityId, String method, String orderBy, String order);

}
