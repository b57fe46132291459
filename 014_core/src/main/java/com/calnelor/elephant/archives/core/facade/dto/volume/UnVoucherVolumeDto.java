/*
 * Pairs a volume entity with a list of archive file entities, so a volume and its files travel
 * together.
 */
package com.calnelor.elephant.archives.core.facade.dto.volume;

import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeEntity;

import java.util.List;

import lombok.Data;

/**
 * UnVoucherVolumeDto
 */
@Data
public class UnVoucherVolumeDto {
    private VolumeEntity volumeEntity;
    private List<ArchiveFileEntity> list;
}
