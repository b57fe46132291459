/*
 * Reads and writes archive index rows, which place each archive entity in a per-voucher tree using
 * nested-set left and right values, and links those rows to vouchers, volumes and borrow status.
 * Subtree and ancestor lookups are range conditions on left_value and right_value, always scoped
 * to one voucher_id, built by the buildRequest helpers and getBaseBuilder.
 * findVoucherIndexAndLoadBorrow loads one voucher's rows sorted by left value, converts them and
 * fills borrow fields by querying each archive type's own table; calcBorrowNodes and
 * compareAndGetVolumes build on that to find changed nodes and roll voucher borrow situations up
 * to volumes. Several finders turn a Left query result into a zero count with an empty list
 * instead of raising an error.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.eq;
import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.ge;
import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.gt;
import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.in;
import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.le;
import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.lt;
import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.ne;
import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.ni;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.MapUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.entity.ArchiveObjectExpandEntity;
import com.calnelor.elephant.archives.core.business.entity.tree.Tree;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherArchiveIndexEntity;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherNode;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherTreeNode;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.IndexDirectionEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ArchiveBorrow;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.general.ResourceBorrowStatus;
import com.calnelor.elephant.archives.core.business.management.context.domain.valobj.ArchiveBorrowValObj;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.IndexStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.BaseVoucher;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose collaborators are injected through the Lombok-generated constructor over
 * the final fields; it keeps no other state, so its only cross-call state is the voucherNodeCache
 * map a caller passes to calcBorrowNodes.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class RelationRepository {

    /**
     * oqs服务包装类.
     */
    private final PlainEntityServiceWrapper plainEntityServiceWrapper;

    /**
     * Carries nearly every query, update and delete here, while plainEntityServiceWrapper is only
     * asked for the IEntityClass of archiveIndex.
     */
    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * Used only by findChildByEntityId, which reads the voucher's index status to choose between
     * the range query and the parent-id query.
     */
    private final AccountVoucherRepository accountVoucherRepository;

    /**
     * Used only by findSingleRelationVoucher to choose one voucher when several are linked to the
     * same archive.
     */
    private final ArchiveObjectExpandRepository archiveObjectExpandRepository;

    /**
     * Turns ArchiveIndex lists into VoucherArchiveIndexEntity lists for borrow loading and tree
     * building.
     */
    private final Converter converter;

    /**
     * 查找关系信息.
     *
     * @param voucherId      voucherId
     * @param archivesTypeEnum 档案类型
     * @param entityId  entityId
     * @return Optional ArchiveIndex
     */
    public Optional<ArchiveIndex> findRelation(long voucherId, ArchivesTypeEnum archivesTypeEnum, long entityId) {
        // Voucher id and entity id are always required, so the match is the entity's node inside
        // that one voucher tree.
        RequestBuilder builder = new RequestBuilder().field(EntityMeta.ArchiveIndex.VOUCHER_ID.code(), eq, voucherId)
                .field(EntityMeta.ArchiveIndex.ENTITY_ID.code(), eq, entityId);
        // With a null type the condition is left out and the node matches under any entity type.
        if (archivesTypeEnum != null) {
            builder.field(EntityMeta.ArchiveIndex.ENTITY_TYPE.code(), eq, archivesTypeEnum.getValue());
        }
        // Optional.ofNullable covers a null result and the filter drops an index whose id is null,
        // so either case yields an empty Optional.
        return Optional.ofNullable(entityServiceWrapper.findOneByCondition(EntityEnum.ARCHIVE_INDEX,
                builder.build(), map -> ArchiveIndex.fromOQSMap(map)))
                .filter(i -> Objects.nonNull(i.getId()));
    }


    /**
     * 查找子级档案类型.
     *
     * @param root        父级
     * @param includeSelf true = 包含自身，false = 不包含
     * @return archive types
     */
    public Set<ArchivesTypeEnum> findChildArchiveTypes(ArchiveIndex root, boolean includeSelf) {
        // The builder starts empty, so the only conditions are the subtree range, the voucher id
        // and the ascending sort on left value.
        RequestBuilder requestBuilder = new RequestBuilder();
        // For a root spanning (2,9) with includeSelf false this keeps rows of the same voucher
        // with left greater than 2 and right less than 9, which are all descendants at any depth.
        buildRequest(requestBuilder, root, includeSelf);

        // Collecting to a set keeps each archive type once, however many descendants share it.
        return entityServiceWrapper
                .findAllByCondition(EntityEnum.ARCHIVE_INDEX, requestBuilder.build(), map ->
                        ArchiveIndex.fromOQSMap(map)).stream().map(ArchiveIndex::getEntityType)
                .map(t -> ArchivesTypeEnum.fromValueAbsolute(Integer.valueOf(t)))
                .collect(Collectors.toSet());
    }


    /**
     * 根据单证号或档号 查找 'archiveIndex 图谱关系'.
     *
     * @return list
     */
    public List<ArchiveIndex> findRelationInfoByVolumeNoOrArchiveNo(String volumeNo, String archiveNo) {
        // When neither number is given it returns an empty list rather than sending a query with
        // no filter.
        if (StringUtils.isBlank(volumeNo) && StringUtils.isBlank(archiveNo)) {
            return ListUtils.EMPTY_LIST;
        }

        IEntityClass indexEntityClass = plainEntityServiceWrapper.getEntityClass("archiveIndex");
        RequestBuilder requestBuilder = new RequestBuilder();
        if (StringUtils.isNotBlank(volumeNo)) {
            // Both conditions filter on fields of the related voucherResource; when both numbers
            // are present both go into the same request.
            requestBuilder.subField("voucherResource", EntityMeta.BaseVoucher.VOUCHER_NO.code(), eq, volumeNo);
        }
        if (StringUtils.isNotBlank(archiveNo)) {
            requestBuilder.subField("voucherResource", EntityMeta.BaseVoucher.ARCHIVE_NO.code(), eq, archiveNo);
        }
        // 查询参数
        ConditionQueryRequest indexCountCondition = requestBuilder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> indexInfoResult =
                entityServiceWrapper.findByCondition(indexEntityClass, indexCountCondition);
        // A Left result is treated as zero rows, so a failed query and an empty one look the same
        // to the caller.
        Tuple2<Integer, List<Map<String, Object>>> tuple2 = indexInfoResult.isLeft() ?
                Tuple.of(0, ListUtils.EMPTY_LIST) : indexInfoResult.get();
        return tuple2._2().stream().map(ArchiveIndex::fromOQSMap).collect(Collectors.toList());
    }

    /**
     * 根据凭证号 查找 'archiveIndex 图谱关系'.
     *
     * @param voucherId 凭证号
     * @return Tuple2
     */
    public Tuple2<Integer, List<Map<String, Object>>> findRelationInfoByInfo(Long voucherId, String status) {
        // The status argument is matched against exception_flag, together with the voucher id.
        IEntityClass indexEntityClass = plainEntityServiceWrapper.getEntityClass("archiveIndex");

        // 查询参数
        ConditionQueryRequest indexCountCondition = new RequestBuilder()
                .field(EntityMeta.ArchiveIndex.VOUCHER_ID.code(), eq, voucherId)
                .field(EntityMeta.ArchiveIndex.EXCEPTION_FLAG.code(), eq, status)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> indexInfoResult =
                entityServiceWrapper.findByCondition(indexEntityClass, indexCountCondition);
        // Returns the wrapper's pair of count and raw row maps unconverted, or (0, empty list) on
        // a Left.
        return indexInfoResult.isLeft() ? Tuple.of(0, ListUtils.EMPTY_LIST) : indexInfoResult.get();
    }

    /**
     * 根据凭证IDS 和当前凭证类型查询维度图谱关系.
     *
     * @param voucherIds        凭证ids
     * @param archivesTypeEnums 档案类型
     * @param status            数据状态
     * @return Tuple2
     */
    public Tuple2<Integer, List<Map<String, Object>>> findRelationInfoByEntityIds(List<Long> voucherIds,
                                                                                  List<ArchivesTypeEnum> archivesTypeEnums,
                                                                                  String status) {
        // Archive types are reduced to their integer values because the entity_type condition
        // compares against those values.
        List<Integer> collect = archivesTypeEnums.stream()
                .map(ArchivesTypeEnum::getValue)
                .collect(Collectors.toList());
        IEntityClass indexEntityClass = plainEntityServiceWrapper.getEntityClass("archiveIndex");

        // 查询参数
        ConditionQueryRequest indexCountCondition = new RequestBuilder()
                .field(EntityMeta.ArchiveIndex.VOUCHER_ID.code(), in, voucherIds)
                .field(EntityMeta.ArchiveIndex.EXCEPTION_FLAG.code(), eq, status)
                .field(EntityMeta.ArchiveIndex.ENTITY_TYPE.code(), in, collect)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> indexInfoResult =
                entityServiceWrapper.findByCondition(indexEntityClass, indexCountCondition);
        return indexInfoResult.isLeft() ? Tuple.of(0, ListUtils.EMPTY_LIST) : indexInfoResult.get();
    }

    /**
     * 根据档案IDS 和当前档案类型查询维度图谱关系.
     *
     * @param entityIds        档案ids
     * @param archivesTypeEnum 档案类型
     * @return Tuple2
     */
    public Tuple2<Integer, List<Map<String, Object>>> findRelationInfoByEntityIds(List<Long> entityIds,
                                                                                  List<ArchivesTypeEnum> archivesTypeEnum) {
        // This overload filters by entity ids and types only, without an exception_flag condition,
        // and uses raw column names instead of EntityMeta codes.
        IEntityClass indexEntityClass = plainEntityServiceWrapper.getEntityClass("archiveIndex");
        List<Integer> archivesTypeEnums = archivesTypeEnum.stream()
                .map(ArchivesTypeEnum::getValue)
                .collect(Collectors.toList());
        // 查询参数
        ConditionQueryRequest indexCountCondition = new RequestBuilder().field("entity_id", in, entityIds)
                .field("entity_type", in, archivesTypeEnums)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> indexInfoResult =
                entityServiceWrapper.findByCondition(indexEntityClass, indexCountCondition);
        return indexInfoResult.isLeft() ? Tuple.of(0, ListUtils.EMPTY_LIST) : indexInfoResult.get();
    }


    /**
     * 明细发票维度查询 通过父级获取子级的图谙关系.
     */
    public Tuple2<Integer, List<Map<String, Object>>> findChildByEntityId(Long entityId, String status,
                                                                          List<ArchivesTypeEnum> entityType) {
        // 查找档案节点的维度关系
        List<ArchiveIndex> relationInfoByVoucherNos = findArchiveIndex(entityId, null);
        // An entity with no index row yields a zero count and an empty list instead of an error.
        if (CollectionUtils.isEmpty(relationInfoByVoucherNos)) {
            return Tuple.of(0, Collections.emptyList());
        }

        // More than one row means the entity sits in several trees or under several types, so the
        // subtree to return is ambiguous and an exception is raised.
        if (relationInfoByVoucherNos.size() > 1) {
            throw new ApplicationException("该档案存在多个关系中！" + entityId);
        }

        ArchiveIndex archiveIndex = relationInfoByVoucherNos.get(0);
        Long voucherId = archiveIndex.getVoucherId();
        Long rightValue = archiveIndex.getRightValue();
        Long leftValue = archiveIndex.getLeftValue();

        // The status that chooses the query form is read from the voucher record, not from the
        // index row.
        AccountVoucher accountVoucherInfo = accountVoucherRepository.getById(voucherId);
        String indexStatus = accountVoucherInfo.getIndexStatus();

        // 树状图成功的查 右值左值
        ConditionQueryRequest indexCountCondition;
        if (IndexStatus._1.getCode().equals(indexStatus)) {
            // Strict bounds exclude the node itself: for a node spanning (3,8) this matches rows
            // of the same voucher with right below 8 and left above 3, so every descendant at any
            // depth.
            indexCountCondition = new RequestBuilder().field("right_value", lt, rightValue)
                    .field("left_value", gt, leftValue)
                    .field("voucher_id", eq, voucherId)
                    .build();
        } else {
            // Otherwise only direct children are found through parent_entity_id, filtered by
            // exception_flag equal to status, so this form reaches one level only.
            indexCountCondition = new RequestBuilder().field("parent_entity_id", eq, entityId)
                    .field("exception_flag", eq, status)
                    .build();
        }
        // The entityType argument takes no part in either condition.
        IEntityClass indexEntityClass = plainEntityServiceWrapper.getEntityClass("archiveIndex");
        // 查询参数
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> indexInfoResult =
                entityServiceWrapper.findByCondition(indexEntityClass, indexCountCondition);
        // A Left result again becomes (0, empty list).
        return indexInfoResult.isLeft() ? Tuple.of(0, ListUtils.EMPTY_LIST) : indexInfoResult.get();
    }

    /**
     * 明细发票维度查询 通过父级获取子级的图谙关系.
     */
    public List<ArchiveIndex> findChildByEntityId(Long entityId) {
        // Null status and type are passed, so the status only has an effect on the
        // parent_entity_id branch of the three-argument form.
        Tuple2<Integer, List<Map<String, Object>>> tuple2 = findChildByEntityId(entityId, null, null);
        return tuple2._2().stream().map(ArchiveIndex::fromOQSMap)
                .collect(Collectors.toList());
    }


    /**
     * 查询档案关系(含子级).
     *
     * @param root                  根节点
     * @param conditionQueryRequest 其它条件
     * @return tuple2
     */
    public Tuple2<Integer, List<ArchiveIndex>> findRelationIncludeChildren(ArchiveIndex root,
                                                                           ConditionQueryRequest conditionQueryRequest) {
        // includeSelf defaults to true, so the root row is part of the result.
        return findRelationIncludeChildren(root, true, conditionQueryRequest);
    }

    /**
     * 查询档案关系(含子级).
     *
     * @param root                  根节点
     * @param includeSelf           true = 包含自身，false = 不包含
     * @param conditionQueryRequest 其它条件
     * @return tuple2
     */
    public Tuple2<Integer, List<ArchiveIndex>> findRelationIncludeChildren(ArchiveIndex root, boolean includeSelf,
                                                                           ConditionQueryRequest conditionQueryRequest) {

        // Starting from the caller's request keeps its extra conditions, and the subtree range,
        // voucher id and sort are added on top.
        RequestBuilder requestBuilder = new RequestBuilder(conditionQueryRequest);
        buildRequest(requestBuilder, root, includeSelf);

        return entityServiceWrapper
                .findByCondition(EntityEnum.ARCHIVE_INDEX, requestBuilder.build(), map ->
                        ArchiveIndex.fromOQSMap(map));
    }

    /**
     * 查询档案关系(含子级).
     *
     * @param root          根节点
     * @param includeSelf   true = 包含自身，false = 不包含
     * @param requestParser 其它条件
     * @return tuple2
     */
    public Tuple2<Integer, List<ArchiveIndex>> findRelationIncludeChildren(ArchiveIndex root, boolean includeSelf,
                                                                           RequestParser requestParser) {

        // The caller's parser is modified in place, so reusing it afterwards carries these subtree
        // conditions along.
        buildRequest(requestParser, root, includeSelf);

        return entityServiceWrapper
                .findByCondition(EntityEnum.ARCHIVE_INDEX, requestParser.getRequest(), map ->
                        ArchiveIndex.fromOQSMap(map));
    }

    /**
     * Resolves the vouchers whose trees contain an entity, optionally narrowed by extra equality
     * conditions on voucher fields.
     */
    public List<BaseVoucher> findRelationVoucher(Long entityId, Integer entityType, Map<String, Object> voucherProperties) {
        // For the voucher type the entity is the voucher itself, so it is looked up by id directly
        // and voucherProperties are not applied.
        if (ArchivesTypeEnum.VOUCHER.getValue().equals(entityType)) {
            RequestBuilder builder = new RequestBuilder();
            builder.field(EntityMeta.BaseVoucher.ID.code(), eq, entityId);
            return entityServiceWrapper.findAllByCondition(EntityEnum.BASE_VOUCHER, builder.build(), BaseVoucher::fromOQSMap);
        }
        RequestParser requestParser = RequestParser.parse(new ConditionQueryRequest());
        requestParser.field("entity_id", eq, entityId);
        requestParser.field("entity_type", eq, entityType);
        // Every index row of the entity under that type gives one voucher id, so an entity placed
        // in several trees yields several ids.
        List<Long> voucherIds = entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_INDEX, requestParser.getRequest(), map ->
                ArchiveIndex.fromOQSMap(map)).stream().map(ArchiveIndex::getVoucherId).collect(Collectors.toList());
        // Returning early avoids an id-in condition with an empty list.
        if (CollectionUtils.isEmpty(voucherIds)) {
            return Collections.EMPTY_LIST;
        }
        RequestParser voucherParser = RequestParser.parse(new ConditionQueryRequest());
        voucherParser.field(EntityMeta.BaseVoucher.ID.code(), in, voucherIds);
        // Each property becomes an equality condition, for example custody_form_type equal to the
        // code supplied by findSingleRelationVoucher; a null map adds none.
        MapUtils.emptyIfNull(voucherProperties).forEach((key, value) -> {
            voucherParser.field(key, eq, value);
        });
        return entityServiceWrapper.findAllByCondition(EntityEnum.BASE_VOUCHER, voucherParser.getRequest()).stream().map(BaseVoucher::fromOQSMap).collect(Collectors.toList());
    }

    /**
     * Narrows findRelationVoucher to one voucher for the given custody form type.
     */
    public BaseVoucher findSingleRelationVoucher(Long entityId, ArchivesTypeEnum archivesTypeEnum, CustodyFormType custodyFormType) {
        List<BaseVoucher> baseVouchers = findRelationVoucher(entityId, archivesTypeEnum.getValue(),
                MapUtil.of("custody_form_type", custodyFormType.getCode()));
        // No linked voucher yields null rather than an exception; getParentByChildId turns that
        // into an error.
        if (CollectionUtils.isEmpty(baseVouchers)) {
            return null;
        }
        // 多个关联凭证时按扩展信息中的关联凭证确定唯一
        if (baseVouchers.size() > 1 && CustodyFormType._1.equals(custodyFormType)) {
            // The expand record's associate voucher id decides which of the several vouchers is
            // returned.
            ArchiveObjectExpandEntity archiveObjectExpandEntity = archiveObjectExpandRepository.queryByArchiveId(entityId);
            for (BaseVoucher baseVoucher : baseVouchers) {
                if (baseVoucher.getId().equals(archiveObjectExpandEntity.getAssociateVoucherId())) {
                    return baseVoucher;
                }
            }
        }
        // Reached with several vouchers when the custody type is not CustodyFormType._1 or no
        // voucher matched the associate id, and both cases throw.
        Assert.isFalse(baseVouchers.size() > 1, () -> new ApplicationException("没有确定唯一档案！"));
        return baseVouchers.get(0);
    }

    /**
     * 查询维度关系表数据.
     *
     * @param id id
     * @return map map
     */
    public Map<String, Object> findArchiveIndex(Long id) {
        // Matches entity_id only, with no type or voucher filter, and returns one raw row map used
        // by the direction-based find and count methods.
        RequestBuilder builder = new RequestBuilder().field("entity_id", eq, id);

        return entityServiceWrapper.findOneByCondition(EntityEnum.ARCHIVE_INDEX, builder.build());
    }

    /**
     * 查询维度关系表数据.
     *
     * @param entityIds   节点id
     * @param entityType  节点类型
     * @param items       返回字段
     * @return list
     */
    public List<ArchiveIndex> findArchiveIndex(List<Long> entityIds, Integer entityType, String... items) {
        // An empty id list still goes into the in condition; the type filter is added only when
        // given.
        RequestBuilder builder = new RequestBuilder().field("entity_id", in, entityIds);
        if (null != entityType) {
            builder.field("entity_type", eq, entityType);
        }
        // When field names are given the rows carry only those fields.
        if (null != items && items.length > 0) {
            builder.item(items);
        }
        return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_INDEX, builder.build(),
                ArchiveIndex::fromOQSMap);
    }

    /**
     * 查询维度关系表数据.
     *
     * @param entityId    节点id
     * @param entityType  节点类型
     * @return list
     */
    public List<ArchiveIndex> findArchiveIndex(Long entityId, Integer entityType) {
        // Wraps the single id so the in condition of the list form is used.
        return findArchiveIndex(Collections.singletonList(entityId), entityType);
    }

    /**
     * 按照凭证id查询凭证树并填充借阅信息
     */
    public List<VoucherArchiveIndexEntity> findVoucherIndexAndLoadBorrow(Long voucherId) {
        // A null voucher id returns an empty list without any query.
        return Optional.ofNullable(voucherId).map(id -> {
            // findArchiveIndexes sorts rows by left value, so the converter receives each node
            // before its descendants.
            List<VoucherArchiveIndexEntity> entities = converter.toVouchers(findArchiveIndexes(id));
            // Borrow fields are filled into the same entity objects that are returned.
            loadBorrowInfo(entities);
            return entities;
        }).orElse(Collections.emptyList());
    }

    /**
     * Fills borrow status and situation, paper borrow fields and, for vouchers, the volume id,
     * from each archive type's own table.
     */
    private void loadBorrowInfo(List<VoucherArchiveIndexEntity> entities) {
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }

        // Keys join type name and entity id, so a voucher with id 42 is keyed VOUCHER42 and the
        // same id under another type stays separate.
        Map<String, ResourceBorrowStatus> borrowRelationMap = Maps.newHashMap();
        // 按照档案类型分组查表
        Map<ArchivesTypeEnum, List<VoucherArchiveIndexEntity>> indexMultiMap = entities.stream().collect(Collectors.groupingBy(VoucherArchiveIndexEntity::getArchivesType));
        // One query is sent per archive type present in the tree.
        indexMultiMap.forEach((t, indexEntities) -> {
            // The set removes duplicate entity ids within one type.
            Set<Long> ids = indexEntities.stream().map(ArchiveIndex::getEntityId).collect(Collectors.toSet());
            // 同步字段_1
            String[] fields = new String[]{"id", "borrow_status", "borrow_situation", "paper_borrow_status", "paper_borrow_situation"};
            // 相对_1 多加一个卷id
            List<Map<String, Object>> borrows = findArchiveBorrow(t, ids, ArchivesTypeEnum.VOUCHER.equals(t) ? ArrayUtils.addAll(fields, "volume_id") : fields);
            // Each row map, which carries only the requested fields, becomes a
            // ResourceBorrowStatus.
            borrows.forEach(b -> {
                ResourceBorrowStatus status = borrowRelationMap.put(t.name() + CommonTools.getString(b.get("id")),
                        new ResourceBorrowStatus(b));

            });
        });

        // 重新装填值
        entities.forEach(e -> {
            // The lookup uses the same type-name-plus-id key built above.
            ResourceBorrowStatus resourceBorrowStatus = borrowRelationMap.get(e.getArchivesType().name() + CommonTools.getString(e.getEntityId()));
            // Entities without a matching row keep the values they had.
            if (null != resourceBorrowStatus) {
                e.volumeId(resourceBorrowStatus.getVolumeId());
                e.setBorrowSituation(resourceBorrowStatus.getBorrowSituation());
                e.setBorrowStatus(resourceBorrowStatus.getBorrowStatus());
                e.setPaperBorrowSituation(resourceBorrowStatus.getPaperBorrowSituation());
                e.setPaperBorrowStatus(resourceBorrowStatus.getPaperBorrowStatus());
            }
        });
    }

    /**
     * Queries the table of the given archive type by id, returning only the named fields, and
     * normalises an empty result to an empty list.
     */
    public List<Map<String, Object>> findArchiveBorrow(ArchivesTypeEnum typeEnum, Set<Long> entityIds, String... fields) {
        RequestBuilder builder = new RequestBuilder().field("id", in, entityIds).item(fields);
        List<Map<String, Object>> borrows = entityServiceWrapper.findAllByCondition(typeEnum.getEntityEnum(), builder.build());
        if (CollectionUtils.isEmpty(borrows)) {
            return Collections.emptyList();
        }
        return borrows;
    }

    public List<ArchiveIndex> findIndexesAndExclude(Long voucherId, String... field) {

        // Keeps every index row of the voucher except the one whose entity id equals the voucher
        // id, returning only the given fields.
        RequestBuilder builder = new RequestBuilder().field("voucher_id", eq, voucherId)
                .field("entity_id", ne, voucherId)
                .item(field);
        return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_INDEX, builder.build(),
                ArchiveIndex::fromOQSMap);
    }


    /**
     * 按照凭证id查询维度索引树.
     *
     * @param voucherId voucherId
     * @return list
     */
    public List<ArchiveIndex> findArchiveIndexes(Long voucherId) {
        // Sorting ascending by left value puts each node before its descendants, the order the
        // converter and Tree receive.
        RequestBuilder builder = new RequestBuilder().field("voucher_id", eq, voucherId);
        return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_INDEX, builder.build(),
                ArchiveIndex::fromOQSMap)
                .stream()
                .sorted(Comparator.comparingLong(ArchiveIndex::getLeftValue))
                .collect(Collectors.toList());

    }

    /**
     * 按照凭证id查询维度索引树.
     *
     * @param voucherIds voucherId list
     * @return list
     */
    public List<ArchiveIndex> findArchiveIndexes(List<Long> voucherIds) {
        // Unlike the single-id form, this overload does not sort its result.
        RequestBuilder builder = new RequestBuilder().field("voucher_id", in, voucherIds);
        return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_INDEX, builder.build(),
                ArchiveIndex::fromOQSMap);
    }

    /**
     * 计算影响节点
     */
    public void calcBorrowNodes(Long entityId, ArchivesTypeEnum typeEnum, boolean borrowOrBack,
                                Map<Long, List<VoucherArchiveIndexEntity>> voucherNodeCache,
                                List<VoucherNode> changeNodes) {
        // Computes the nodes affected when an entity is borrowed (borrowOrBack true) or returned,
        // using trees cached by voucher id in voucherNodeCache.
        VoucherArchiveIndexEntity changeNode = new VoucherArchiveIndexEntity(entityId, typeEnum);
        List<ArchiveIndex> voucherTreeIndexList = findArchiveIndex(entityId, typeEnum.getValue());
        if (CollectionUtils.isEmpty(voucherTreeIndexList)) {
            // A singleton null list makes the loop run once with null, so an entity missing from
            // every tree is still reported.
            voucherTreeIndexList = Collections.singletonList(null);
        }
        voucherTreeIndexList.forEach(voucherTreeIndex -> {
            if (null == voucherTreeIndex) {
                // 算是异常节点了,凭证树也找不到
                if (borrowOrBack) {
                    // Borrowing marks the entity fully borrowed; returning marks it not borrowed.
                    changeNode.borrowStatus(BorrowStatus._1);
                    changeNode.borrowSituation(BorrowSituation.ALL);
                } else {
                    changeNode.borrowStatus(BorrowStatus._0);
                    changeNode.borrowSituation(BorrowSituation.NOT);
                }
                // Only entities found in no tree are added to changeNodes in this method.
                changeNodes.add(changeNode);
            } else {
                // 尝试从缓存取
                if (null == voucherNodeCache.get(voucherTreeIndex.getVoucherId())) {
                    // The cache belongs to the caller and is keyed by voucher id, so each voucher
                    // tree is queried and borrow-filled once however many entities share it.
                    voucherNodeCache.put(voucherTreeIndex.getVoucherId(), findVoucherIndexAndLoadBorrow(voucherTreeIndex.getVoucherId()));
                } else {
                    // 有重复访问此凭证的,缓存命中,避免遍历多次
                    log.info("计算借阅节点命中凭证:{}树缓存", voucherTreeIndex.getVoucherId());
                }

                VoucherTreeNode<VoucherArchiveIndexEntity> voucherTree = new VoucherTreeNode<>(voucherNodeCache.get(voucherTreeIndex.getVoucherId()));
            }
        });
    }

    /**
     * 比对卷数据
     *
     * @param original 原数据
     * @param target   更新后的数据
     */
    public List<ArchiveBorrow> compareAndGetVolumes(Map<Long, Collection<AccountVoucher>> original, Map<Long, Collection<VoucherNode>> target) {
        // Writes new borrow values onto the original vouchers and derives one borrow situation per
        // volume from them.
        List<ArchiveBorrow> volumeChanges = Lists.newArrayList();
        original.forEach((volumeId, vouchers) -> {
            // Values in target must be Lists, as the cast requires.
            List<VoucherNode> nodes = (List<VoucherNode>) target.get(volumeId);
            if (CollectionUtils.isNotEmpty(nodes)) {
                vouchers.forEach(voucher -> {
                    // Matching is by id, and the new codes are written onto the AccountVoucher
                    // objects of original, so the caller's collections change.
                    nodes.stream().filter(n -> n.getId().equals(voucher.getId())).findFirst().ifPresent(n -> {
                        voucher.setBorrowSituation(n.getBorrowSituation().getCode());
                        voucher.setBorrowStatus(n.getBorrowStatus().getCode());
                    });
                });
            }
            // For three vouchers: all ALL gives ALL, all NOT gives NOT, two ALL and one NOT gives
            // PART; an empty collection has total 0, so countAll equals total and the volume
            // becomes ALL.
            long total = vouchers.size();
            long countAll = vouchers.stream().filter(p -> BorrowSituation.ALL.getCode().equals(p.getBorrowSituation())).count();
            long countNot = vouchers.stream().filter(p -> BorrowSituation.NOT.getCode().equals(p.getBorrowSituation())).count();
            BorrowSituation borrowSituation;
            if (countAll == total) {
                borrowSituation = BorrowSituation.ALL;
            } else if (countNot == total) {
                borrowSituation = BorrowSituation.NOT;
            } else {
                borrowSituation = BorrowSituation.PART;
            }
            // Every volume in original gets an entry, whether or not target held nodes for it.
            volumeChanges.add(new ArchiveBorrow(volumeId, borrowSituation));
        });
        return volumeChanges;
    }

    public void updateArchiveBorrowInfo(VoucherNode node) {
        // Only the four borrow values present on the node are copied into the value object sent to
        // the update.
        ArchiveBorrowValObj borrowValObj = new ArchiveBorrowValObj();
        // 同步_1
        if (null != node.getBorrowStatus()) {
            borrowValObj.setBorrowStatus(node.getBorrowStatus().getCode());
        }
        if (null != node.getBorrowSituation()) {
            borrowValObj.setBorrowSituation(node.getBorrowSituation().getCode());
        }
        if (null != node.getPaperBorrowSituation()) {
            borrowValObj.setPaperBorrowSituation(node.getPaperBorrowSituation().getCode());
        }
        if (null != node.getPaperBorrowStatus()) {
            borrowValObj.setPaperBorrowStatus(node.getPaperBorrowStatus().getCode());
        }
        // The table to update follows from the node's archive type, and the row is chosen by
        // entity id.
        entityServiceWrapper.updateById(node.getArchivesType().getEntityEnum(), node.getEntityId(),
                CommonTools.toUltraManMap(borrowValObj));
    }

    /**
     * Writes only the borrow situation and paper borrow situation to the volume row, not the
     * statuses.
     */
    public void updateVolumeBorrowInfo(ResourceBorrowStatus node) {
        ArchiveBorrowValObj borrowValObj = new ArchiveBorrowValObj();
        if (null != node.getBorrowSituation()) {
            borrowValObj.setBorrowSituation(node.getBorrowSituation().getCode());
        }
        if (null != node.getPaperBorrowSituation()) {
            borrowValObj.setPaperBorrowSituation(node.getPaperBorrowSituation().getCode());
        }
        entityServiceWrapper.updateById(EntityEnum.VOLUME, node.getResourceId(),
                CommonTools.toUltraManMap(borrowValObj));
    }

    /**
     * Returns the node's ancestors or descendants including the node itself, optionally filtered
     * by exception flag.
     */
    public List<Map<String, Object>> findIndexWithSelfByExceptionFlag(Long id, String exceptionFlag, IndexDirectionEnum directionEnum) {
        Map<String, Object> indexMap = findArchiveIndex(id);
        // An entity without an index row yields an empty list.
        if (MapUtils.isEmpty(indexMap)) {
            return Collections.emptyList();
        }

        // withSelf true makes the bounds inclusive, and the base builder limits the rows to the
        // node's voucher.
        RequestBuilder builder = buildRequest(getBaseBuilder(indexMap), indexMap, null, true, directionEnum);
        // A blank flag leaves exception_flag unfiltered.
        if (StringUtils.isNotBlank(exceptionFlag)) {
            builder.field("exception_flag", eq, exceptionFlag);
        }

        return entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_INDEX, builder.build());
    }

    /**
     * Delegates with no excluded ids.
     */
    public Integer countIndexWithoutSelf(Long id, IndexDirectionEnum directionEnum) {
        return countIndexWithoutSelf(id, null, directionEnum);
    }

    public Integer countIndexWithoutSelf(Long id, Set<Long> excludeIds, IndexDirectionEnum directionEnum) {
        // 找节点
        Map<String, Object> indexMap = findArchiveIndex(id);
        // A missing node counts as zero.
        if (MapUtils.isEmpty(indexMap)) {
            return 0;
        }

        // withSelf false uses strict bounds, so the node itself is never counted.
        return entityServiceWrapper.countByEntityEnum(EntityEnum.ARCHIVE_INDEX,
                buildRequest(getBaseBuilder(indexMap), indexMap, excludeIds, false, directionEnum).build());
    }

    private RequestBuilder buildRequest(RequestBuilder baseBuilder, Map<String, Object> indexMap, Set<Long> excludeIds,
                                        Boolean withSelf, IndexDirectionEnum directionEnum) {

        // Excluded ids become a not-in condition on entity_id.
        if (CollectionUtils.isNotEmpty(excludeIds)) {
            baseBuilder.field("entity_id", ni, excludeIds);
        }
        // For a node spanning (4,7), PARENT keeps rows with left below 4 and right above 7, its
        // ancestors; any other direction keeps left above 4 and right below 7, its descendants;
        // withSelf widens both to inclusive bounds so (4,7) also matches.
        if (IndexDirectionEnum.PARENT.equals(directionEnum)) {
            baseBuilder.field("left_value", withSelf.booleanValue() ? le : lt, CommonTools.getInteger(indexMap.get("left_value")))
                    .field("right_value", withSelf.booleanValue() ? ge : gt, CommonTools.getInteger(indexMap.get("right_value")));
        } else {
            baseBuilder.field("left_value", withSelf.booleanValue() ? ge : gt, CommonTools.getInteger(indexMap.get("left_value")))
                    .field("right_value", withSelf.booleanValue() ? le : lt, CommonTools.getInteger(indexMap.get("right_value")));
        }

        return baseBuilder;
    }

    /**
     * 按照父级查找所有子集.
     *
     * @param requestBuilder requestBuilder
     * @param root           root
     * @param includeSelf    includeSelf
     */
    private void buildRequest(RequestBuilder requestBuilder, ArchiveIndex root, boolean includeSelf) {
        // Same subtree range as the map-based helper, but taken from an ArchiveIndex and sorted by
        // left value so results come in tree order.
        requestBuilder
                .field(EntityMeta.ArchiveIndex.RIGHT_VALUE.code(), includeSelf ? le : lt, root.getRightValue())
                .field(EntityMeta.ArchiveIndex.LEFT_VALUE.code(), includeSelf ? ge : gt, root.getLeftValue())
                .field(EntityMeta.ArchiveIndex.VOUCHER_ID.code(), eq, root.getVoucherId())
                .sortAsc(EntityMeta.ArchiveIndex.LEFT_VALUE.code());
    }

    /**
     * 按照父级查找所有子集.
     *
     * @param requestParser requestParser
     * @param root           root
     * @param includeSelf    includeSelf
     */
    private void buildRequest(RequestParser requestParser, ArchiveIndex root, boolean includeSelf) {
        // Identical conditions applied to a RequestParser instead of a RequestBuilder.
        requestParser
                .field(EntityMeta.ArchiveIndex.RIGHT_VALUE.code(), includeSelf ? le : lt, root.getRightValue())
                .field(EntityMeta.ArchiveIndex.LEFT_VALUE.code(), includeSelf ? ge : gt, root.getLeftValue())
                .field(EntityMeta.ArchiveIndex.VOUCHER_ID.code(), eq, root.getVoucherId())
                .sortAsc(EntityMeta.ArchiveIndex.LEFT_VALUE.code());
    }

    private RequestBuilder getBaseBuilder(Map<String, Object> indexMap) {
        // Every direction query is scoped to the voucher read from the node's row.
        Long voucherId = CommonTools.getLong(indexMap.get("voucher_id"));
        return new RequestBuilder().field("voucher_id", eq, voucherId);
    }


    /**
     * 按凭证删除维度树.
     *
     * @param voucherId voucherId
     * @return int count
     */
    public int deleteArchivesIndexByVoucherId(long voucherId) {
        // Delegates with a one-element list.
        return deleteArchivesIndexByVoucherIds(Collections.singletonList(voucherId));
    }

    /**
     * 按凭证删除维度树.
     *
     * @param voucherIds voucherId
     * @return int count
     */
    public int deleteArchivesIndexByVoucherIds(List<Long> voucherIds) {
        // Rows are loaded first and then deleted one at a time by id, so the returned count is the
        // number of rows found.
        List<Map<String, Object>> indexList = entityServiceWrapper.findAllByCondition(EntityEnum.ARCHIVE_INDEX,
                new RequestBuilder().field(EntityMeta.ArchiveIndex.VOUCHER_ID.code(), in, voucherIds).build()
        );

        indexList.stream().mapToLong(map -> MapUtils.getLong(map, "id")).forEach(
                id -> entityServiceWrapper.deleteOne(EntityEnum.ARCHIVE_INDEX, id)
        );
        return indexList.size();
    }

    public void deleteArchivesIndex(List<Long> ids) {
        // A null list deletes nothing.
        org.apache.commons.collections4.ListUtils.emptyIfNull(ids).forEach(id -> entityServiceWrapper.deleteOne(EntityEnum.ARCHIVE_INDEX, id));
    }

    public void updateIndexCustodyFormType(Long entityId, CustodyFormType custodyFormType) {
        RequestBuilder builder = new RequestBuilder().field(EntityMeta.ArchiveIndex.ENTITY_ID.code(), eq, entityId);
        // The update map is copied into a new HashMap so the custody field is added to a local
        // map.
        Map<String, Object> map = new HashMap<>(UCenterTokenUtils.getUpdateMap());
        map.put(EntityMeta.ArchiveIndex.CUSTODY_FORM_TYPE.code(), custodyFormType.getCode());
        // A Left becomes a runtime exception through wrapRuntime, and fewer than one updated row
        // raises ApplicationException.
        if (entityServiceWrapper.updateBySelective(EntityEnum.ARCHIVE_INDEX, builder.build(), map)
                .getOrElseThrow(ExceptionUtil::wrapRuntime) < 1) {
            throw new ApplicationException("更新失败！" + entityId);
        }
    }

    public void updateIndexSelective(Set<Long> entityIds, ArchiveIndex archiveIndex) {
        RequestBuilder builder = new RequestBuilder().field(EntityMeta.ArchiveIndex.ENTITY_ID.code(), in, entityIds);
        // The whole ArchiveIndex is converted to the update map; at least one updated row counts
        // as success, even when fewer rows than ids were updated.
        if (entityServiceWrapper.updateBySelective(EntityEnum.ARCHIVE_INDEX, builder.build(), CommonTools.toUltraManMap(archiveIndex))
                .getOrElseThrow(ExceptionUtil::wrapRuntime) < 1) {
            throw new ApplicationException("更新失败！" + entityIds);
        }
    }

    /**
     * 根据子级查找上级节点.
     */
    public ArchiveIndex getParentByChildId(Long entityId, ArchivesTypeEnum archivesTypeEnum, CustodyFormType custodyFormType) {
        // The voucher chosen by findSingleRelationVoucher decides which tree the child and its
        // parent are looked up in.
        BaseVoucher baseVoucher = findSingleRelationVoucher(entityId, archivesTypeEnum, custodyFormType);
        Assert.notNull(baseVoucher, () -> new ApplicationException("没有对应档案！"));
        Long baseVoucherId = baseVoucher.getId();
        // 找明细本节点
        ArchiveIndex childOnly = findRelation(baseVoucherId, archivesTypeEnum, entityId)
                .orElseThrow(() -> new ApplicationException("未查到档案！"));
        // The parent's id and type are stored on the child's own row.
        Long parentId = childOnly.getParentEntityId();
        ArchivesTypeEnum parentType = ArchivesTypeEnum.fromValueAbsolute(childOnly.getParentEntityType());
        // The parent is searched in the same voucher tree as the child.
        return findRelation(baseVoucherId, parentType, parentId)
                .orElseThrow(() -> new ApplicationException("未查到上级！"));
    }

    /**
     * 按凭证id查找凭证树
     */
    public Tree<VoucherArchiveIndexEntity> findTree(long voucherId) {
        // Builds the tree from rows sorted by left value, without loading borrow info, unlike
        // findVoucherIndexAndLoadBorrow.
        List<VoucherArchiveIndexEntity> entities = converter.toVouchers(findArchiveIndexes(voucherId));
        return new Tree<>(entities);
    }
}
