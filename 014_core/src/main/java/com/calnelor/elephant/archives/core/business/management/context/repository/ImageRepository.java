/*
 * Reads and deletes image file records that belong to another entity, identified by an entity id
 * and an entity type. Every query goes through buildConditionQueryRequest, which filters on those
 * two fields and sorts by sequence ascending. As a result, lists come back in sequence order and
 * the single-record lookups use the same sorted request. plainEntityServiceWrapper is used only to
 * resolve the entity class for findImageInfoByEntityIdAndType. All other calls go through
 * entityServiceWrapper with EntityEnum.ARCHIVE_FILE.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephantarchives.entity.ArchiveFile;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class ImageRepository {
    private final PlainEntityServiceWrapper plainEntityServiceWrapper;
    private final EntityServiceWrapper entityServiceWrapper;

    public Tuple2<Integer, List<Map<String, Object>>> findImageInfoByEntityIdAndType(Long entityId, String entityType) {
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> imageInfo = entityServiceWrapper.findByCondition(
                plainEntityServiceWrapper.getEntityClass(EntityEnum.ARCHIVE_FILE.getValue()), buildConditionQueryRequest(entityId, entityType));
        // A Left from the wrapper is mapped to (0, empty list) and its error text is dropped, so
        // callers cannot tell a failure from "no images". ListUtils.EMPTY_LIST is an unmodifiable
        // raw list.
        return imageInfo.isLeft() ? Tuple.of(0, ListUtils.EMPTY_LIST) : imageInfo.get();
    }

    public int countImages(List<Map<String, Object>> entities) {
        // This issues one count query per entity map. Example: maps whose images number 3 and 0
        // give 3, and an empty input list gives 0. MapUtils.getLong and getString yield null for a
        // missing key, and that null is passed into the query.
        return entities.stream()
                .mapToInt(entity -> countImage(MapUtils.getLong(entity, EntityMeta.ArchiveFile.ENTITY_ID.code()), MapUtils.getString(entity, EntityMeta.ArchiveFile.ENTITY_TYPE.code())))
                .sum();
    }

    public int countImage(Long entityId, String entityType) {
        return entityServiceWrapper.countByEntityEnum(EntityEnum.ARCHIVE_FILE, buildConditionQueryRequest(entityId, entityType));
    }

    public List<ArchiveFile> findImages(Long entityId, String entityType) {
        return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_FILE,
                buildConditionQueryRequest(entityId, entityType), ArchiveFile::fromOQSMap);
    }

    public Optional<ArchiveFile> findOneImages(Long entityId, String entityType) {
        // The record comes from the sorted request and is wrapped so that "not found" becomes an
        // empty Optional instead of null.
        return Optional.ofNullable(entityServiceWrapper.findOneByCondition(EntityEnum.ARCHIVE_FILE,
                buildConditionQueryRequest(entityId, entityType), ArchiveFile::fromOQSMap));
    }

    public String findOneImageUrl(Long entityId, String entityType) {
        // Both "no record" and "record with a null URL" give an empty string, because Optional.map
        // turns a null URL into an empty Optional.
        return Optional.ofNullable(entityServiceWrapper.findOneByCondition(EntityEnum.ARCHIVE_FILE,
                buildConditionQueryRequest(entityId, entityType), ArchiveFile::fromOQSMap)).map(ArchiveFile::getFileUrl).orElse("");
    }

    public void deleteImage(Long id) {
        // deleteOne returns the number of rows removed. A result below 1 means no row had this id,
        // and that is reported as an error carrying the id.
        if (entityServiceWrapper.deleteOne(EntityEnum.ARCHIVE_FILE, id) < 1) {
            throw new ApplicationException("删除失败！" + id);
        }
    }

    public void deleteImages(List<Long> ids) {

        // Ids are deleted one by one, and the first failure throws and stops the loop. Rows
        // deleted before that id are not restored by this method, which has no transaction
        // annotation.
        ids.forEach(this::deleteImage);
    }

    public ArchiveFile getImageById(Long id) {

        return entityServiceWrapper.findOne(EntityEnum.ARCHIVE_FILE, id
                , ArchiveFile::fromOQSMap);
    }

    private ConditionQueryRequest buildConditionQueryRequest(Long entityId, String entityType) {
        return new RequestBuilder()
                .field(EntityMeta.ArchiveFile.ENTITY_ID.code(), ConditionOp.eq, entityId)
                .field(EntityMeta.ArchiveFile.ENTITY_TYPE.code(), ConditionOp.eq, entityType)
                .sort(EntityMeta.ArchiveFile.SEQUENCE.code(), "asc")
                .build();
    }

}
