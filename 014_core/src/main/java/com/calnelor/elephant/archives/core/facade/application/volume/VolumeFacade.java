package com.calnelor.elephant.archives.core.facade.application.volume;

import com.calnelor.elephant.archives.core.facade.dto.volume.ConfirmRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.ConfirmResponse;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeBatchRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeOutbound;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageCommand;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageDto;

import io.vavr.control.Either;

import java.util.List;

import javax.validation.Valid;

/**
 * 案卷接口层 as {@link VolumeRequest}
 *
 */

public interface VolumeFacade {


    /**
     * 单条装卷
     *
     * @param request 卷信息
     * @return Either
     */
    Either<Throwable, String> singleVolume(VolumeRequest request);


    /**
     * 批量装卷确认
     *
     * @param confirmRequest 确认装卷信息
     * @return confirmResponse
     */
    Either<Throwable, ConfirmResponse> batchVolumeConfirm(ConfirmRequest confirmRequest);


    /**
     * 全量装卷
     *
     * @param request 卷信息权限参数
     * @return Either
     */
    Either<Throwable, String> batchVolume(VolumeBatchRequest request);


    /**
     * 拆卷
     *
     * @param volumeIds 案卷id
     * @return Either
     */
    Either<Throwable, String> unfoldVolume(List<Long> volumeIds);


    /**
     * 插入案卷到仓库
     *
     * @param volumeStorageCommand 参数
     * @return Integer
     */
    Either<Throwable, Integer> insertVolumeToWarehouse(@Valid VolumeStorageCommand volumeStorageCommand);

    /**
     * 修改仓库档案信息
     *
     * @param dto VolumeStorageDto 数据模型
     * @return int 成功修改数量
     */
    Either<Throwable, Integer> updateVolumeToWarehouse(VolumeStorageDto dto);


    /**
     * 案卷批量手动出库
     *
     * @param volumeOutbound 手动出库参数
     * @return Integer
     */
    Either<Throwable, Integer> manualOutbound(VolumeOutbound volumeOutbound);

}
