package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.enums.VolumeOperateLogEnums;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeOperateLogDto;

import java.util.List;

/**
 * 卷 操作记录接口 已废弃
 */
@Deprecated
public interface VolumeOperateLogService {

    /**
     * This overload takes an extra typeId ahead of the record id. The whole interface is
     * deprecated, so new code should not call it.
     */
    void saveOperateLog(String operator, VolumeOperateLogEnums operateLogEnums, Long typeId, Long id, String batchOperationRemark);

    /**
     * 记录日志
     *
     * @param operator
     * @param operateLogEnums
     * @param id
     * @param batchOperationRemark
     */
    void saveOperateLog(String operator, VolumeOperateLogEnums operateLogEnums, Long id, String batchOperationRemark);


    /**
     * 查询卷操作日志
     *
     * @param volumeId 卷id
     * @param startOperateTime 开始操作时间
     * @param endOperateTime 结束操作时间
     * @return 操作日志
     */
    List<VolumeOperateLogDto> queryOperateLogByVolumeId(Long volumeId,String startOperateTime,String endOperateTime);
}
