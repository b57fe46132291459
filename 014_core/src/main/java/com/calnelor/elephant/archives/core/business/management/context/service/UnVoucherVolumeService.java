package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeEntity;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveFileDto;

import io.vavr.control.Either;

import java.util.List;

/**
 * @description: 无凭证卷相关接口
 */
public interface UnVoucherVolumeService {

    /**
     * 无凭证卷号规则下拉
     */
    String unVoucherVolumeNoRule();

    /**
     * 生成 无凭证卷
     *
     * @param volumeEntity
     */
    Long unVoucherVolume(VolumeEntity volumeEntity);

    /**
     * 提交 无凭证卷
     */
    String unVoucherVolumeSubmit(List<Long> vouchersIds);

    /**
     * 无凭证卷 打开卷
     */
    String unVoucherVolumeBack(List<Long> voucherIds);

    /**
     * 无凭证卷 附件保存
     */
    Either<String, Long> archiveFileSave(ArchiveFileEntity archiveFile);

    /**
     * 无凭证卷 附件查询
     */
    List<ArchiveFileDto> queryArchiveFileInfo(Long volumeId);
}
