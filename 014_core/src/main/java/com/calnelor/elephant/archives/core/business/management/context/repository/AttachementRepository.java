/*
 * Deletes, updates and reads attachment records. Deleting one also removes its images through
 * ImageRepository and its archive files through ArchiveFileRepository, both looked up by the
 * attachment id. Reads return a raw map, or an empty map when the lookup fails, and findEntityById
 * converts that map to an AttachementEntity.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.lang.Assert;

import com.calnelor.elephant.archives.core.business.entity.AttachementEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephantarchives.entity.ArchiveFile;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Repository;

@Slf4j
@RequiredArgsConstructor
@Repository
public class AttachementRepository {


    private final EntityServiceWrapper entityServiceWrapper;
    private final ImageRepository imageRepository;
    private final ArchiveFileRepository archiveFileRepository;


    public void deleteAttachements(List<Long> ids) {
        // Deletes in list order and stops at the first attachment that fails, leaving earlier ones
        // deleted.
        ids.forEach(this::deleteAttachement);
    }

    public void deleteAttachement(Long id) {
        // The attachment record goes first; if nothing was deleted, the exception is thrown before
        // any image or file is touched.
        if (entityServiceWrapper.deleteOne(EntityEnum.ATTACHEMENT, id) < 1) {
            throw new ApplicationException("删除失败！" + id);
        }
        // Images are matched by attachment id and the string form of the ATTACHMENT type value.
        final List<ArchiveFile> images = imageRepository.findImages(id, ArchivesTypeEnum.ATTACHMENT.getValue().toString());
        if (CollectionUtils.isNotEmpty(images)) {
            imageRepository.deleteImages(images.stream().map(ArchiveFile::getId).collect(Collectors.toList()));
        }
        // Files are matched by the ATTACHEMENT entity type and converted to ArchiveFile only to
        // collect their ids for deletion.
        final List<ArchiveFile> files = this.archiveFileRepository.queryArchiveFileList(EntityEnum.ATTACHEMENT, id)
                .stream().map(ArchiveFile::fromOQSMap).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(files)) {
            // deleteFiles throws on the first file it cannot delete, leaving the rest in place.
            this.archiveFileRepository.deleteFiles(files.stream().map(ArchiveFile::getId).collect(Collectors.toList()));
        }
    }

    public void updateAttachement(AttachementEntity entity) {
        // An id is required because the update targets an existing record by id.
        Assert.notNull(entity.getId(), () -> new ApplicationException("id为空！"));
        final Map<String, Object> map = ToMapConverter.entity2map(entity);
        // The getUpdateMap fields are merged over the entity's map, overwriting any key both
        // share.
        map.putAll(UCenterTokenUtils.getUpdateMap());
        if (entityServiceWrapper.updateById(EntityEnum.ATTACHEMENT, entity.getId(), map)
                .getOrElseThrow(ExceptionUtil::wrapRuntime) < 1) {
            throw new ApplicationException("更新失败！" + entity.getId());
        }
    }

    public Map<String, Object> findById(Long id) {
        Either<String, Map<String, Object>> one = entityServiceWrapper
                .findOne(EntityEnum.ATTACHEMENT, id);
        // A Left gives the raw MapUtils.EMPTY_MAP instead of an exception, so a failed lookup and
        // a missing record look the same to callers.
        return one.isLeft() ? MapUtils.EMPTY_MAP : one.get();
    }

    public AttachementEntity findEntityById(Long id) {
        // The map may be empty when the lookup failed, and it is converted as is.
        return ToMapConverter.map2entity(findById(id), AttachementEntity.class);
    }
}
