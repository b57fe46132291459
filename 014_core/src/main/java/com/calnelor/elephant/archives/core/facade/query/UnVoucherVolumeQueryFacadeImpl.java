/*
 * Forwards each query unchanged to one collaborator. File info goes to UnVoucherVolumeService,
 * volume operation logs to VolumeOperateLogService, and approval logs to
 * ApprovalOperateLogRepository. No validation, mapping or caching happens here, so null ids and
 * sort arguments reach those collaborators exactly as given.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.repository.ApprovalOperateLogRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.UnVoucherVolumeService;
import com.calnelor.elephant.archives.core.business.management.context.service.VolumeOperateLogService;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveFileDto;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeOperateLogDto;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class UnVoucherVolumeQueryFacadeImpl implements UnVoucherVolumeQueryFacade {

    private final UnVoucherVolumeService unVoucherVolumeService;

    private final VolumeOperateLogService volumeOperateLogService;

    private final ApprovalOperateLogRepository operateLogRepository;

    @Override
    public List<ArchiveFileDto> queryArchiveFileInfo(Long archiveId) {
        return unVoucherVolumeService.queryArchiveFileInfo(archiveId);
    }

    @Override
    public List<VolumeOperateLogDto> queryOperateLogByVolumeId(Long archiveId, String orderBy, String order) {
        return volumeOperateLogService.queryOperateLogByVolumeId(archiveId, orderBy, order);
    }

    @Override
    public List<Map<String, Object>> queryApprovalOperateLog(EntityEnum entityEnum, Long entityId, String method, String orderBy, String order) {
        // The method, orderBy and order arguments are passed through untouched, alongside the
        // entity type and id.
        return operateLogRepository.findOperateLogs(entityEnum, entityId, method, orderBy, order);
    }

    /**
     * The three collaborators are injected once and kept in final fields.
     */
    public UnVoucherVolumeQueryFacadeImpl(UnVoucherVolumeService unVoucherVolumeService,
                                          VolumeOperateLogService volumeOperateLogService,
                                          ApprovalOperateLogRepository operateLogRepository) {
        this.unVoucherVolumeService = unVoucherVolumeService;
        this.volumeOperateLogService = volumeOperateLogService;
        this.operateLogRepository = operateLogRepository;
    }
}
