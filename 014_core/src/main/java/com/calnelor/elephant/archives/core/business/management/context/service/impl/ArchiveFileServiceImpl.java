/*
 * Read-only lookups of archive-file records by volume id. Each method builds one condition on the
 * volume_id field with RequestBuilder and hands it to EntityServiceWrapper for the ARCHIVE_FILE
 * entity. One method returns the matching rows as field maps, and the other returns only their
 * count.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.service.ArchiveFileService;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ArchiveFileServiceImpl implements ArchiveFileService {


    private static final Logger log = LoggerFactory.getLogger(ArchiveFileServiceImpl.class);

    private final EntityServiceWrapper entityServiceWrapper;

    public ArchiveFileServiceImpl(final EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }


    @Override
    public List<Map<String, Object>> listArchiveFiles(final Collection<Long> volumeIds) {
        // An in condition matches files that belong to any of the given volumes; all matching rows
        // are fetched at once.
        RequestBuilder builder = new RequestBuilder().field("volume_id", ConditionOp.in, volumeIds);
        return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_FILE, builder.build());
    }

    @Override
    public Integer countArchiveFiles(final Long volumeId) {
        // An eq condition on a single volume id, counted by the wrapper without loading the rows.
        RequestBuilder builder = new RequestBuilder().field("volume_id", ConditionOp.eq, volumeId);
        return entityServiceWrapper.countByEntityEnum(EntityEnum.ARCHIVE_FILE, builder.build());
    }
}
