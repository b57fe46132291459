/*
 * Stores and reads archive-file records through the entity service wrapper, keyed by the owning
 * entity's id and a type code derived from its EntityEnum. Writes go through receiveArchiveFile,
 * which stamps each file with owner id, type and a running sequence, creates the record, and
 * returns the new ids mapped to the file bytes. updateArchiveFile, annotated @OqsTransactional,
 * first deletes every file of that owner found by queryArchiveFileList and then receives the new
 * list. Reads build condition requests and return raw maps or ArchiveFile objects built with
 * ArchiveFile::fromOQSMap, and deletes run one record at a time.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephantarchives.entity.ArchiveFile;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.MapUtils;
import org.apache.groovy.util.Maps;
import org.springframework.stereotype.Repository;

@RequiredArgsConstructor
@Repository
public class ArchiveFileRepository {

  private final EntityServiceWrapper entityServiceWrapper;

  /**
   * 接收文件
   *
   * @param entityEnum 实体枚举
   * @param entityId   对象id
   * @param files      文件
   * @return 文件id与文件内容的映射
   */
  public Map<String, byte[]> receiveArchiveFile(EntityEnum entityEnum, long entityId, List<ArchiveFileEntity> files) {
    // Keys are the created record ids as strings and values are each file's bytes, so the caller
    // can pair stored ids with content.
    final Map<String, byte[]> result = new HashMap<>();
    // An AtomicLong is used because the lambda below cannot reassign a local long; numbering
    // starts at 1, so a list of three files gets sequences 1, 2 and 3 in list order.
    final AtomicLong atomicSequence = new AtomicLong(1L);
    files.forEach(file -> {
      file.setEntityId(entityId);
      // The entity type is stored as the string form of the ArchivesTypeEnum value resolved from
      // entityEnum, the same value queryArchiveFileList(EntityEnum, Long) filters on.
      file.setEntityType(ArchivesTypeEnum.fromEntityType(entityEnum).getValue().toString());
      file.setSequence(atomicSequence.getAndIncrement());
      final Map<String, Object> map = file.toOQSMap();
      // The getAddMap fields are merged over the file's own map, and putAll overwrites any key
      // both maps share.
      map.putAll(UCenterTokenUtils.getAddMap());
      // A Left result becomes an ApplicationException, which ends the forEach, so files later in
      // the list are not created.
      Long id = entityServiceWrapper.create(EntityEnum.ARCHIVE_FILE, map).getOrElseThrow(ApplicationException::new);
      // The new id is written back onto the caller's entity as well as into the result map.
      file.setId(id);
      result.put(id.toString(), file.getBytes());
    });
    return result;
  }

  /**
   * 根据实体id更新文件对象
   */
  @OqsTransactional
  public Map<String, byte[]> updateArchiveFile(EntityEnum entityEnum, long entityId, List<ArchiveFileEntity> files) {
    // Deleting first lets the sequence restart at 1 and keeps old and new files from mixing; if a
    // delete throws, no new file is created.
    deleteByEntity(entityId, entityEnum);
    return receiveArchiveFile(entityEnum, entityId, files);
  }

  /**
   * One call applies archiveFile's OQS map to every record whose id is in ids.
   */
  public void updateById(ArchiveFile archiveFile, List<Long> ids) {
    final RequestBuilder builder = new RequestBuilder().field(EntityMeta.ArchiveFile.ID.code(),
        ConditionOp.in, ids);
    entityServiceWrapper.updateBySelective(EntityEnum.ARCHIVE_FILE, builder.build(), archiveFile.toOQSMap());
  }

  /**
   * 根据实体id更新文件加密状态
   */
  public void updateEncryptionStatusByEntityId(String encryptionStatus, Set<Long> entityIds) {
    // A single-field map, so the selective update touches only the encryption status of every file
    // whose owner id is in entityIds.
    final Map<String, Object> map = Maps.of(EntityMeta.ArchiveFile.ENCRYPTION_STATUS.code(), encryptionStatus);
    final RequestBuilder builder = new RequestBuilder().field(EntityMeta.ArchiveFile.ENTITY_ID.code(),
        ConditionOp.in, entityIds);
    entityServiceWrapper.updateBySelective(EntityEnum.ARCHIVE_FILE, builder.build(), map);

  }

  /**
   * Unlike receiveArchiveFile, the map comes from ToMapConverter.entity2map and owner id, type and
   * sequence are taken as already set; a Left throws, so a returned Either is always a Right.
   */
  public Either<String, Long> createArchiveFile(ArchiveFileEntity archiveFileEntity) {
    final Map<String, Object> map = ToMapConverter.entity2map(archiveFileEntity);
    map.putAll(UCenterTokenUtils.getAddMap());
    Either<String, Long> either = entityServiceWrapper.create(EntityEnum.ARCHIVE_FILE, map);
    archiveFileEntity.setId(either.getOrElseThrow(ApplicationException::new));
    return either;
  }

  public void delete(Long id) {
    // deleteOne reports a count, and a count below 1 means nothing was removed, which is raised as
    // an error carrying the id.
    if (entityServiceWrapper.deleteOne(EntityEnum.ARCHIVE_FILE, id) < 1)
      throw new ApplicationException("删除失败！" + id);
  }

  public void deleteFiles(List<Long> ids) {
    // Deletes in list order and stops at the first id that fails; ids before it have already been
    // deleted.
    ids.forEach(this::delete);
  }

  public void deleteByEntity(Long entityId, EntityEnum entityEnum) {
    final List<Map<String, Object>> list = queryArchiveFileList(entityEnum, entityId);
    // Each record's id is read with MapUtils.getLong from the "id" key and deleted on its own, so
    // one failed delete aborts the rest.
    list.forEach(map -> delete(MapUtils.getLong(map, "id")));
  }

  /**
   * This overload matches on the VOLUME archives type code, while the EntityEnum overload matches
   * on the getValue of the type resolved from entityEnum.
   */
  public List<Map<String, Object>> queryArchiveFileList(Long volumeId) {
    final ConditionQueryRequest conditionQueryRequest =
            new RequestBuilder().field(EntityMeta.ArchiveFile.ENTITY_ID.code(),
                    ConditionOp.eq, volumeId)
                    .field(EntityMeta.ArchiveFile.ENTITY_TYPE.code(), ConditionOp.eq,
                            ArchivesTypeEnum.VOLUME.getArchivesType().getCode()).build();
    return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_FILE, conditionQueryRequest);
  }

  public List<Map<String, Object>> queryArchiveFileList(EntityEnum entityEnum, Long entityId) {
    final ConditionQueryRequest conditionQueryRequest =
            new RequestBuilder().field(EntityMeta.ArchiveFile.ENTITY_TYPE.code(), ConditionOp.eq,
                    ArchivesTypeEnum.fromEntityType(entityEnum).getValue())
                    .field(EntityMeta.ArchiveFile.ENTITY_ID.code(), ConditionOp.eq, entityId).build();
    return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_FILE, conditionQueryRequest);
  }

  public List<ArchiveFile> findArchivesByEntityIds(Set<Long> entityIds) {
    final ConditionQueryRequest conditionQueryRequest =
            new RequestBuilder().field(EntityMeta.ArchiveFile.ENTITY_ID.code(),
                    ConditionOp.in, entityIds).build();
    return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_FILE, conditionQueryRequest, ArchiveFile::fromOQSMap);
  }

  /**
   * findOneByCondition's result is wrapped with ofNullable, so no match gives an empty Optional.
   */
  public Optional<ArchiveFile> findArchivesById(Long id) {
    final ConditionQueryRequest conditionQueryRequest =
            new RequestBuilder().field(EntityMeta.ArchiveFile.ID.code(),
                    ConditionOp.eq, id).build();
    return Optional.ofNullable(entityServiceWrapper.findOneByCondition(EntityEnum.ARCHIVE_FILE, conditionQueryRequest, ArchiveFile::fromOQSMap));
  }

  public List<ArchiveFile> findArchives(Long volumeId) {
    final ConditionQueryRequest conditionQueryRequest =
            new RequestBuilder().field(EntityMeta.ArchiveFile.ENTITY_ID.code(),
                    ConditionOp.eq, volumeId)
                    .field(EntityMeta.ArchiveFile.ENTITY_TYPE.code(), ConditionOp.eq,
                            ArchivesTypeEnum.VOLUME.getArchivesType().getCode()).build();
    return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_FILE, conditionQueryRequest, ArchiveFile::fromOQSMap);
  }

  /**
   * Filters on volume id, volume type code and user name together; unlike findArchivesById the
   * result is returned without an Optional wrapper.
   */
  public ArchiveFile findOneArchive(Long volumeId, String createUserName) {
    final ConditionQueryRequest conditionQueryRequest =
            new RequestBuilder().field(EntityMeta.ArchiveFile.ENTITY_ID.code(),
                    ConditionOp.eq, volumeId)
                    .field(EntityMeta.ArchiveFile.ENTITY_TYPE.code(), ConditionOp.eq,
                            ArchivesTypeEnum.VOLUME.getArchivesType().getCode())
                    .field(EntityMeta.ArchiveFile.USER_NAME.code(), ConditionOp.eq, createUserName)
                    .build();
    return entityServiceWrapper.findOneByCondition(EntityEnum.ARCHIVE_FILE, conditionQueryRequest, ArchiveFile::fromOQSMap);
  }
}
