/*
 * Provides generic archive persistence over the entity service wrappers, creating, updating,
 * counting, listing and deleting records of any EntityEnum or ArchivesTypeEnum as field maps.
 * Conditions are built with RequestBuilder as equality or "in" fields. Create and the
 * ArchivesTypeEnum update stamp token fields from UCenterTokenUtils into the caller's map, and
 * both write the id back into it. Deleting by condition first counts matches and refuses more than
 * 500, then deletes row by row. updateByCondition chains that delete with one create per new row
 * under @OqsTransactional. findAoucherDetailByIds runs one keyword query per typed id and flattens
 * the rows.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.exceptions.ExceptionUtil;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Repository;

@Repository
public class CommonRepository {

    private final PlainEntityServiceWrapper plainEntityServiceWrapper;
    private final EntityServiceWrapper entityServiceWrapper;
    private final ArchiveFileRepository archiveFileRepository;

    public CommonRepository(PlainEntityServiceWrapper plainEntityServiceWrapper, EntityServiceWrapper entityServiceWrapper, ArchiveFileRepository archiveFileRepository) {
        this.plainEntityServiceWrapper = plainEntityServiceWrapper;
        this.entityServiceWrapper = entityServiceWrapper;
        this.archiveFileRepository = archiveFileRepository;
    }


    /**
     * 查询凭证详情
     *
     * @param entityIds
     * @param keyWord
     * @return
     */
    public List<Map<String, Object>> findAoucherDetailByIds(List<Tuple2<Long, String>> entityIds, String keyWord) {
        // Each (id, type code) pair becomes its own list of rows. The code in the second element
        // is parsed with Integer.valueOf, so a non-numeric code throws NumberFormatException. A
        // numeric code with no matching ArchivesTypeEnum yields an empty list.
        return entityIds.stream().map(t -> {
            Long realId = t._1;
            Optional<ArchivesTypeEnum> realKey = ArchivesTypeEnum.fromValue(Integer.valueOf(t._2()));
            if (!realKey.isPresent()) {
                return ListUtils.EMPTY_LIST;
            }
            //根据类型找对应实体
            ConditionQueryRequest commonCondition;
            // The type picks which number or name column must equal keyWord alongside the id, and
            // any type not listed falls to invoice_no. For a pair whose code maps to VOUCHER, the
            // request is id = that id and voucher_no = keyWord.
            switch (realKey.get()) {
                case BILL:
                    commonCondition = new RequestBuilder().field("id", ConditionOp.eq, realId).field("bill_no", ConditionOp.eq, keyWord).build();
                    break;
                case ATTACHMENT:
                    commonCondition = new RequestBuilder().field("id", ConditionOp.eq, realId).field("attachment_name", ConditionOp.eq, keyWord).build();
                    break;
                case TICKET_PLANE:
                    commonCondition = new RequestBuilder().field("id", ConditionOp.eq, realId).field("ticket_no", ConditionOp.eq, keyWord).build();
                    break;
                case TICKET_TRAIN:
                    commonCondition = new RequestBuilder().field("id", ConditionOp.eq, realId).field("no", ConditionOp.eq, keyWord).build();
                    break;
                case VOUCHER:
                    commonCondition = new RequestBuilder().field("id", ConditionOp.eq, realId).field("voucher_no", ConditionOp.eq, keyWord).build();
                    break;
                default:
                    commonCondition = new RequestBuilder().field("id", ConditionOp.eq, realId).field("invoice_no", ConditionOp.eq, keyWord).build();
                    break;
            }
            // The entity class is looked up by the type's EntityEnum value, so the query targets
            // the entity matching the type chosen above.
            IEntityClass imageEntityClass = plainEntityServiceWrapper.getEntityClass(realKey.get().getEntityEnum().getValue());
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> result = entityServiceWrapper.findByCondition(imageEntityClass, commonCondition);
            // A failed query is dropped as an empty list rather than failing the whole batch. On
            // success, only the row list from the (count, rows) tuple is kept.
            if (result.isLeft()) {
                return ListUtils.EMPTY_LIST;
            } else {
                return result.get()._2();
            }
        }).flatMap(rows -> ((Collection<Map<String, Object>>) rows).stream()).collect(Collectors.toList());
    }

    /**
     * 查询 所有实体
     *
     * @param entityEnum
     * @param snakeMapValue
     * @return
     */
    public List<Map<String, Object>> findAllEntities(EntityEnum entityEnum, Map<String, Object> snakeMapValue) {
        // Every map entry becomes an equality condition on that column name. An empty map builds a
        // request with no field conditions.
        RequestBuilder requestBuilder = new RequestBuilder();
        snakeMapValue.forEach((k, v) -> requestBuilder.field(k, ConditionOp.eq, v));
        ConditionQueryRequest conditionQueryRequest = requestBuilder.build();
        return entityServiceWrapper.findAllByCondition(entityEnum, conditionQueryRequest);
    }

    /**
     * 查询 一个实体
     *
     * @param entityEnum
     * @param snakeMapValue
     * @return
     */
    public Map<String, Object> findOneEntity(EntityEnum entityEnum, Map<String, Object> snakeMapValue) {
        // Builds conditions the same way as findAllEntities but asks the wrapper for a single
        // record.
        RequestBuilder requestBuilder = new RequestBuilder();
        snakeMapValue.forEach((k, v) -> requestBuilder.field(k, ConditionOp.eq, v));
        ConditionQueryRequest conditionQueryRequest = requestBuilder.build();
        return entityServiceWrapper.findOneByCondition(entityEnum, conditionQueryRequest);
    }

    public List<Map<String, Object>> findArchive(Set<Long> ids, ArchivesTypeEnum archivesType) {
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, ids);
        return entityServiceWrapper.findAllByCondition(archivesType.getEntityEnum(), builder.build());
    }

    /**
     * Mutates the passed map. The token fields from getAddMap are merged in before the create, and
     * the returned id is stored under "id" afterwards, so the caller's map mirrors the stored
     * record. A Left becomes an ApplicationException, and no id is written back.
     */
    public Long create(EntityEnum entityEnum, Map<String, Object> entity) {
        //增加token信息
        entity.putAll(UCenterTokenUtils.getAddMap());
        Long result = entityServiceWrapper.create(entityEnum, entity).getOrElseThrow(ApplicationException::new);
        entity.put("id", result);
        return result;
    }

    /**
     * Replaces the records matching the condition with the given rows. deleteByCondition runs
     * first, so its 500-row limit and per-row failure checks apply. Each row is then created
     * through create, which stamps it and stores its new id, and the ids are collected. An empty
     * row list only deletes.
     */
    @OqsTransactional
    public Set<Long> updateByCondition(EntityEnum entityEnum, RequestBuilder requestBuilder, List<Map<String, Object>> entity) {
        deleteByCondition(requestBuilder, entityEnum);
        Set<Long> ids = CollectionUtil.newHashSet();
        entity.forEach(e -> ids.add(create(entityEnum, e)));
        return ids;
    }


    public void delete(Long id, EntityEnum entityEnum) {
        // A result below 1 means no row was deleted and becomes an ApplicationException carrying
        // the id.
        Integer result = entityServiceWrapper.deleteOne(entityEnum, id);
        if (result < 1) {
            throw new ApplicationException("删除失败！" + id);
        }
    }

    public void deleteByCondition(RequestBuilder requestBuilder, EntityEnum entityEnum) {
        // Counting before listing lets the limit reject an overly broad condition before any row
        // is touched. For example, 501 matches throw and delete nothing, while 500 matches are all
        // deleted.
        Integer archiveCount = countByEntityEnum(requestBuilder, entityEnum);
        //删除数据限制500条
        if (archiveCount > 500) {
            throw new ApplicationException("查询数量异常，查询条件有误");
        }
        List<Map<String, Object>> archives = listArchiveByCondition(requestBuilder, entityEnum);
        // Rows are deleted one at a time by their "id" value, and each delete throws on its own if
        // nothing was removed, so rows deleted before that point are already gone.
        archives.forEach(archive -> delete(MapUtils.getLong(archive, "id"), entityEnum));
    }

    public Map<String, Object> findOneArchive(Long id, ArchivesTypeEnum archivesTypeEnum) {
        // A Left here is thrown as a runtime exception, unlike BillRepository.findById, which
        // returns an empty map.
        Either<String, Map<String, Object>> map = entityServiceWrapper.findOne(archivesTypeEnum.getEntityEnum(), id.longValue());
        return map.getOrElseThrow(ExceptionUtil::wrapRuntime);
    }

    public Map<String, Object> findOneArchive(Long id, String archivesType) {
        // The archive type arrives as a numeric string and is parsed with Integer.valueOf before
        // the enum lookup.
        ArchivesTypeEnum archivesTypeEnum = EnumUtil.fromValue(ArchivesTypeEnum.class, Integer.valueOf(archivesType));
        return findOneArchive(id, archivesTypeEnum);
    }

    public Integer updateArchive(ArchivesTypeEnum archivesTypeEnum, Long id, Map<String, Object> archives) {
        // Only this overload stamps the update token fields; the EntityEnum overload writes the
        // map as given.
        archives.putAll(UCenterTokenUtils.getUpdateMap());
        return updateArchive(archivesTypeEnum.getEntityEnum(), id, archives);
    }

    public Integer updateArchive(EntityEnum entityEnum, Long id, Map<String, Object> archives) {
        Either<String, Integer> result = entityServiceWrapper.updateById(entityEnum, id, archives);
        // The id is put into the map after the update call and before any exception, so the
        // caller's map carries the id even when the update fails.
        archives.put("id", id);
        return result.getOrElseThrow(ApplicationException::new);
    }

    public Integer countByEntityEnum(RequestBuilder requestBuilder, EntityEnum originalEnum) {
        return entityServiceWrapper.countByEntityEnum(originalEnum, requestBuilder.build());
    }
    public List<Map<String, Object>> listArchiveByCondition(RequestBuilder requestBuilder, EntityEnum originalEnum) {
        return entityServiceWrapper.findAllByCondition(originalEnum, requestBuilder.build());
    }
    public Map<String, Object> getArchiveByCondition(RequestBuilder requestBuilder, EntityEnum originalEnum) {
        return entityServiceWrapper.findOneByCondition(originalEnum, requestBuilder.build());
    }
}
