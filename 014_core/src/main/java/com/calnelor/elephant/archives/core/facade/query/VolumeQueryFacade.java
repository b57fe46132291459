/*
 * Read contract for volumes: raw-map listing and counting by id, listing by number, and a
 * Long-valued check over id and row lists. It also covers image detail lookups and loading typed
 * Volume entities by id or by numbers.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephantarchives.entity.Volume;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface VolumeQueryFacade {

    List<Map<String, Object>> listVolume(Collection<Long> collect);

    Integer countVolume(List<Long> vmIds);

    List<Map<String, Object>> listVolumeByNos(Collection<String> vmIds);

    Long isVolumeVoucherNoBreak(List<Long> vouchers, List<Map<String, Object>> volumes);

    List<ArchiveImageDto> listVolumeDetail(Long voucherId, String status);

    List<ArchiveImageDto> queryVolumeInfo(Long tenantCode, ArchivesTypeEnum volumeNo, String volumeName, String keyType);

    /**
     * Returns a typed Volume instead of a raw map row.
     */
    Volume findById(long volumeId);

    List<Volume> findByNos(List<String> volumeNos);
}
