package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephant.archives.core.facade.dto.volume.ConfirmRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.ConfirmResponse;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeBatchRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageCommand;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageDto;
import com.calnelor.elephantarchives.dict.OutboundType;
import com.calnelor.elephantarchives.entity.Volume;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 〈卷宗service〉
 */
public interface VolumeService {

    /**
     * 根据票据ids计算卷宗数
     *
     * @param ids
     * @return
     */
    Integer countVolume(List<Long> ids);

    /**
     * 统计卷内的数量
     *
     * @param volumeId
     * @return
     */
    Integer countVolume(Long volumeId);

    /**
     * 查询单条卷宗数据
     *
     * @param id
     * @return
     */
    Map<String, Object> getVolume(Long id);

    /**
     * 批量查询卷宗记录
     *
     * @param ids
     * @return
     */
    List<Map<String, Object>> listVolume(Collection<Long> ids);

    /**
     * 查询卷宗信息
     *
     * @param ids
     * @return
     */
    List<Volume> listVolumes(Collection<Long> ids);

    /**
     * 根据卷宗号批量查询卷宗记录
     *
     * @param volumeNos
     * @return
     */
    List<Map<String, Object>> listVolumeByNos(Collection<String> volumeNos);

    /**
     * 单条生成卷宗
     *
     * @param request
     * @return
     */
    String singleVolume(VolumeRequest request);

    /**
     * 批量卷宗做提交
     *
     * @param request
     * @return
     */
    ConfirmResponse batchVolumeConfirm(ConfirmRequest request);

    /**
     * 批量生成卷宗
     *
     * @param volumeRequest
     * @return
     */
    String batchVolume(VolumeBatchRequest volumeRequest);

    /**
     * 检查票据流水号是否断号
     *
     * @param ids, listMaps
     * @return BreakNo
     */
    Long isVolumeVoucherNoBreak(List<Long> ids, List<Map<String, Object>> listMaps);

    /**
     * 拆分卷宗
     *
     * @param ids
     * @return
     */
    String unfoldVolume(List<Long> ids);

    /**
     * 查询卷宗详情
     *
     * @param volumeId, billNo
     * @return List<ArchiveImageDto>
     */
    List<ArchiveImageDto> listVolumeDetail(Long volumeId, String billNo);

    /**
     * 卷宗入仓
     *
     * @param command
     * @return
     */
    Integer insertVolumeToWarehouse(VolumeStorageCommand command);

    /**
     * 卷重新调整入仓
     */
    void volumeReStorageWarehouse(List<Long> ids);

    /**
     * 卷出仓
     *
     * @param volumeIds
     * @return
     */
    Integer volumeOutOfWarehouse(List<Long> volumeIds,OutboundType outboundType);

    /**
     * This is the same as the two-argument outbound call plus an extra string, reserve. Both
     * overloads return an Integer.
     */
    Integer volumeOutOfWarehouse(List<Long> volumeIds,OutboundType outboundType,String reserve);

    /**
     * 更新入仓

     * @param storage
     * @return
     */
    Integer updateVolumeToWarehouse(VolumeStorageDto storage);

    /**
     * 外包商入仓
     * @param volumeIds 卷id列表
     * @param warehouseId 目标仓库id
     */
    void volumeOutsourcersStorage(List<Long> volumeIds, Long warehouseId);

    /**
     * 根据卷号查询卷图片
     *
     * @param id
     * @param archiveType
     * @param startTime
     * @param endTime
     * @return
     */
    List<ArchiveImageDto> queryVolumeInfo(Long id, ArchivesTypeEnum archiveType, String startTime, String endTime);
}
