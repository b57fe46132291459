/*
 * Contract for reading archive file records by id and counting the files in a volume.
 */
package com.calnelor.elephant.archives.core.business.management.context.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 查询档案文件信息
 */
public interface ArchiveFileService {

    /**
     * Returns each file record as a field-name-to-value map.
     */
    List<Map<String, Object>> listArchiveFiles(Collection<Long> ids);


    /**
     * @param volumeId 卷id
     * @return 文件数量
     */
    Integer countArchiveFiles(Long volumeId);
}
