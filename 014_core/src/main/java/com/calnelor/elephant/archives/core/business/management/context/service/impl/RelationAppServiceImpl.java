/*
 * Receives relation trees that link an accounting voucher to its attached archive entities. Each
 * link is stored as an archive index row that carries tree left/right values. Afterwards the
 * voucher's index status, data count and archive type are refreshed, along with the material and
 * sensitivity situation of the linked entities. A locked receive only checks the lock and hands
 * the data to a rule manager. receiveRelationWithoutLock deletes the voucher's old index rows,
 * rebuilds the tree from the voucher root and calls calUpdateArchiveInfo.
 * receiveAccountDataRelation attaches a subtree under an existing node of each voucher's stored
 * tree and reruns recalculateRelation, which rebuilds Relation objects from stored rows before the
 * same update step.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import cn.hutool.core.util.StrUtil;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.tree.Tree;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherArchiveIndexEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.management.context.domain.service.RelationService;
import com.calnelor.elephant.archives.core.business.management.context.event.RelationReceivedEvent;
import com.calnelor.elephant.archives.core.business.management.context.pl.Relation;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.CommonRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ConfigArchivesTypeRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ImageRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.ReceiveService;
import com.calnelor.elephant.archives.core.business.management.context.service.RelationAppService;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.RelationReceiveData;
import com.calnelor.elephant.archives.core.business.management.context.verifier.manage.RelationReceiveRuleManager;
import com.calnelor.elephant.archives.core.business.management.context.verifier.service.ArchiveExceptionService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.dto.AccountDataLevelRelationDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesEntityDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesRelationDto;
import com.calnelor.elephant.archives.core.facade.dto.RelationDto;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.elephantarchives.dict.IndexStatus;
import com.calnelor.elephantarchives.dict.MaterialSituation;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.ConfigArchivesType;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import io.vavr.Tuple3;
import io.vavr.control.Either;

import java.util.ArrayList;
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

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * 关系实体应用实现.
 */

@Service
public class RelationAppServiceImpl implements RelationAppService {

    private static final Logger log = LoggerFactory.getLogger(RelationAppServiceImpl.class);

    /**
     * Generic create/update by EntityEnum; create returns an Either with error text on the left
     * and the new row id on the right.
     */
    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * Finds the root of a relation list, sorts relations by tree level and computes
     * material/sensitivity situations.
     */
    private final RelationService relationService;

    /**
     * Reads and deletes a voucher's index rows and loads its stored tree.
     */
    private final RelationRepository relationRepository;

    private final ApplicationEventPublisher applicationEventPublisher;

    private final ImageRepository imageRepository;

    private final ConfigArchivesTypeRepository configArchivesTypeRepository;

    private final AccountVoucherRepository accountVoucherRepository;

    private final ReceiveService receiveService;

    private final CommonRepository commonRepository;

    /**
     * Runs the receive rules on data built by receiveRelation.
     */
    private final RelationReceiveRuleManager relationReceiveRuleManager;

    private final ArchiveExceptionService archiveExceptionService;

    /**
     * The lock is checked before anything is built. Then the voucher map and the whole DTO are
     * wrapped into RelationReceiveData typed as VOUCHER and passed to the rule manager. Storing of
     * relations happens in the rules, not here.
     */
    @Override
    @OqsTransactional
    public void receiveRelation(ArchivesRelationDto archivesRelationDto) throws BusinessException {
        //校验凭证状态
        receiveService.checkLockStatus(ArchivesTypeEnum.VOUCHER, archivesRelationDto.getAccountVoucher().toOQSMap());

        RelationReceiveData data = new RelationReceiveData();
        data.setMainData(archivesRelationDto.getAccountVoucher().toOQSMap());
        data.setEntityType(ArchivesTypeEnum.VOUCHER);
        data.setArchivesRelationDto(archivesRelationDto);

        relationReceiveRuleManager.ruleExecute(data);
    }

    /**
     * Replaces the voucher's whole relation tree. Old index rows are found by voucher id and
     * deleted first, so no stale rows with old left/right values survive next to the new ones. The
     * returned list has the voucher root first. The event gets both the deleted rows and the new
     * indexes, so listeners can compare them.
     */
    @Override
    @OqsTransactional
    public List<Relation> receiveRelationWithoutLock(ArchivesRelationDto archivesRelationDto) throws BusinessException {
        AccountVoucher accountVoucher = archivesRelationDto.getAccountVoucher();
        //删除原来的
        List<ArchiveIndex> originalList = relationRepository.findArchiveIndexes(accountVoucher.getId());
        relationRepository.deleteArchivesIndex(originalList.stream().map(ArchiveIndex::getId).collect(Collectors.toList()));

        //保存映射关系，构建封装对象
        List<Relation> archiveIndexList = receiveAccountVoucherRelation(accountVoucher, archivesRelationDto.getRelation());
        //更新实体信息
        List<ArchiveIndex> relationList = calUpdateArchiveInfo(accountVoucher, archiveIndexList);

        //发布关系接收事件
        applicationEventPublisher.publishEvent(new RelationReceivedEvent(originalList, relationList));
        return archiveIndexList;
    }

    /**
     * Picks the fields copied from a linked entity onto its index row. Keys missing from the
     * entity stay missing in the result, while keys present with null values are kept. Example: an
     * entity with sensitive_flag and an unrelated amount key yields a map holding only
     * sensitive_flag.
     */
    private Map<String, Object> getRedundanceProperties(Map<String, Object> entity) {
        List<String> properties = Lists.newArrayList(EntityMeta.ArchiveIndex.EXCEPTION_FLAG.code(), EntityMeta.ArchiveIndex.INVOICE_TYPE.code(),
            EntityMeta.ArchiveIndex.MATERIAL_STATUS.code(), EntityMeta.ArchiveIndex.CUSTODY_FORM_TYPE.code(), "sensitive_flag");
        Map<String, Object> result = Maps.newHashMap();
        entity.forEach((key, value) -> {
            if (properties.contains(key)) {
                result.put(key, value);
            }
        });
        return result;
    }


    /**
     * The root found in the DTOs must be this voucher, else checkArgument throws
     * IllegalArgumentException. Relations are sorted by tree level so that each parent is already
     * in the tree before its children are added. Children's index rows are created inside
     * addRelationNodes, before the root row is created below. The result lists the root first,
     * then children in the order they were added.
     */
    public List<Relation> receiveAccountVoucherRelation(AccountVoucher accountVoucher, List<RelationDto> archivesRelationDtos) {
        //验证根节点是否是凭证
        ArchivesEntityDto root = relationService.getRoot(archivesRelationDtos);
        Preconditions.checkArgument(root.getId() == accountVoucher.getId(), "关系根节点错乱，出了多个凭证");

        //整理关系，按照树的层级排序
        List<RelationDto> sortedRelations = relationService.sort(accountVoucher.getId(), archivesRelationDtos);

        Tree<VoucherArchiveIndexEntity> tree = new Tree<>();

        //添加凭证节点
        VoucherArchiveIndexEntity voucher = createEntity(accountVoucher, accountVoucher.getId(), ArchivesTypeEnum.VOUCHER, accountVoucher.getId(), ArchivesTypeEnum.VOUCHER);
        // The root must be in the tree before addRelationNodes runs, because first-level relations
        // look it up as their parent.
        tree.addRoot(voucher);
        Relation rootRelation = new Relation(voucher, accountVoucher.toOQSMap());
        List<Relation> archiveIndexList = Lists.newArrayList(rootRelation);
        //创建节点
        List<Relation> relations = addRelationNodes(tree, accountVoucher, sortedRelations);
        //创建凭证节点的索引
        createIndex(accountVoucher, Lists.newArrayList(rootRelation));
        archiveIndexList.addAll(relations);
        return archiveIndexList;
    }


    /**
     * Org, tenant and voucher id always come from the voucher, so every node of one tree carries
     * the same voucher id. Entity and parent types are stored as the string form of the enum's
     * numeric value.
     */
    private VoucherArchiveIndexEntity createEntity(AccountVoucher accountVoucher, long entityId, ArchivesTypeEnum archivesTypeEnum,
                                                   long parentEntityId, ArchivesTypeEnum parentArchivesTypeEnum) {
        VoucherArchiveIndexEntity voucher = new VoucherArchiveIndexEntity();
        voucher.setOrgId(accountVoucher.getOrgId());
        voucher.setTenantId(accountVoucher.getTenantId());
        voucher.setTenantCode(accountVoucher.getTenantCode());
        voucher.setVoucherId(accountVoucher.getId());
        voucher.setEntityId(entityId);
        voucher.setEntityType(archivesTypeEnum.getValue().toString());
        voucher.setParentEntityId(parentEntityId);
        voucher.setParentEntityType(parentArchivesTypeEnum.getValue().toString());
        return voucher;
    }


    /**
     * For each relation, the row map is built from the index, the entity's copied fields, the
     * voucher reference and one field per relation column that ArchivesTypeEnum maps for this
     * entity type, each set to the entity id. On success the new row id, material status and
     * sensitivity are written back onto the in-memory Relation, so the situation step and the
     * event see them. The entity type must be a numeric string, else parseInt throws
     * NumberFormatException.
     */
    private void createIndex(AccountVoucher accountVoucher, List<Relation> archiveIndexList) {
        archiveIndexList.forEach(baseEntity -> {
            Map toOQSMap = baseEntity.getIndex().toOQSMap();
            Map<String, Object> redundance = getRedundanceProperties(baseEntity.getEntity());
            toOQSMap.putAll(redundance);
            toOQSMap.put("voucherResource.id", accountVoucher.getId());
            int entityType = Integer.parseInt(baseEntity.getIndex().getEntityType());
            ArchivesTypeEnum.fromRelationWithIndexEntityType(entityType).forEach(relationField ->
                toOQSMap.put(relationField, baseEntity.getIndex().getEntityId())
            );
            Either<String, Long> either = entityServiceWrapper.create(EntityEnum.ARCHIVE_INDEX, toOQSMap);
            // A failed create is logged and raised, so the receive does not finish with index
            // rows missing.
            if (either.isLeft()) {
                log.error("create archive index failed, voucher:{}, error:{}", accountVoucher.getId(), either.getLeft());
                throw new ApplicationException(StrUtil.format("create archive index failed, voucher:{}, error:{}", accountVoucher.getId(), either.getLeft()));
            }
            if (either.isRight()) {
                baseEntity.getIndex().setMaterialStatus(MapUtils.getString(redundance, EntityMeta.ArchiveIndex.MATERIAL_STATUS.code()));
                baseEntity.setSensitiveFlag(UniteYesNo.fromCode(MapUtils.getString(redundance, "sensitive_flag")));
                baseEntity.getIndex().setId(either.get());
                log.info("receive relation,{}", JsonUtils.toJsonString(baseEntity));
            }
        });
    }


    /**
     * Only vouchers whose virtual flag equals the "no" code get their archive type looked up here,
     * from tenant, business type and custody form type. Other vouchers keep whatever archive type
     * the object already holds. The method then writes index status, data count and archive type
     * to the voucher row, recalculates situations, and returns only the index part of each
     * relation.
     */
    private List<ArchiveIndex> calUpdateArchiveInfo(AccountVoucher accountVoucher, List<Relation> archiveIndexList) {
        //根据凭证类型, 获取档案类型
        if (StringUtils.equals(accountVoucher.getVirtualFlag(), UniteYesNo._0.getCode())) {
            Optional<ConfigArchivesType> configArchivesType = configArchivesTypeRepository.findArchivesTypeByTypeNo(
                    accountVoucher.getTenantId(),
                    accountVoucher.getBusinessType(),
                    accountVoucher.getCustodyFormType(),
                    ArchivesType._1.getCode()
            );
            // A non-virtual voucher with no configured archive type aborts the whole receive.
            if (!configArchivesType.isPresent()) {
                log.error("voucher:{} not found archive type", accountVoucher.getId());
                throw new ApplicationException(StrUtil.format("voucher:{} not found archive type", accountVoucher.getId()));
            }
            accountVoucher.setArchiveTypeNo(configArchivesType.get().getTypeNo());
            accountVoucher.setArchiveTypeId(configArchivesType.get().getId());
            accountVoucher.setArchiveTypeName(configArchivesType.get().getTypeName());
        }

        HashMap<String, Object> updateValue = Maps.newHashMap();
        updateValue.put(EntityMeta.BaseVoucher.INDEX_STATUS.code(), IndexStatus._1.getCode());

        // Non-virtual vouchers count every relation including their own root node; all others
        // leave the root out. Example: root plus three attachments gives 4 for a non-virtual
        // voucher and 3 otherwise. Any flag other than the "no" code, null included, takes the
        // else branch.
        if (UniteYesNo._0.getCode().equals(accountVoucher.getVirtualFlag())) {
            updateValue.put(EntityMeta.BaseVoucher.ACCOUNT_DATA_COUNT.code(), archiveIndexList.size());
        } else {
            updateValue.put(EntityMeta.BaseVoucher.ACCOUNT_DATA_COUNT.code(), archiveIndexList.size() - 1);
        }
        updateValue.put(EntityMeta.BaseVoucher.ARCHIVE_TYPE_NO.code(), accountVoucher.getArchiveTypeNo());
        updateValue.put(EntityMeta.BaseVoucher.ARCHIVE_TYPE_ID.code(), accountVoucher.getArchiveTypeId());
        updateValue.put(EntityMeta.BaseVoucher.ARCHIVE_TYPE_NAME.code(), accountVoucher.getArchiveTypeName());
        entityServiceWrapper.updateById(EntityEnum.ACCOUNT_VOUCHER, accountVoucher.getId(), updateValue);

        // Copies the voucher update into the voucher's own entity map, so the situation calculation
        // that follows sees the new index status and archive type, not the stale values.
        archiveIndexList.stream().filter(relation -> relation.getEntity() != null
                && StringUtils.equals(relation.getIndex().getEntityType(), ArchivesTypeEnum.VOUCHER.getValue().toString())
                && Objects.equals(relation.getIndex().getEntityId(), accountVoucher.getId()))
            .forEach(relation -> relation.getEntity().putAll(updateValue));

        updateSituation(archiveIndexList);
        return archiveIndexList.stream().map(Relation::getIndex).collect(Collectors.toList());
    }

    /**
     * Builds one entity id/type pair per index and asks the image repository to count images for
     * all of them in a single call.
     */
    private int countImages(List<Relation> archiveIndexList) {
        List<Map<String, Object>> entities = archiveIndexList.stream().map(Relation::getIndex).map(index -> {
            Map<String, Object> map = Maps.newHashMap();

            map.put(EntityMeta.ArchiveFile.ENTITY_ID.code(), index.getEntityId());
            map.put(EntityMeta.ArchiveFile.ENTITY_TYPE.code(), index.getEntityType());
            return map;
        }).collect(Collectors.toList());

        return imageRepository.countImages(entities);
    }


    /**
     * 计算实体的敏感情况、材料完整性并更新
     *
     * @param relationList 映射数据
     */
    private void updateSituation(List<Relation> relationList) {
        // Each tuple pairs an index with its computed material situation and sensitivity.
        List<Tuple3<ArchiveIndex, MaterialSituation, UniteYesNo>> calculateSituation = relationService.calculateSituation(relationList);
        // 返回值 MaterialSituation 不为0，或者UniteYesNo 不为0 的情况下才需要更新.
        calculateSituation.forEach(relation -> {
            if (relation._2.getCode().equals(MaterialSituation._0.getCode())
                && relation._3.getCode().equals(UniteYesNo._0.getCode())) {
                return;
            } else {
                HashMap<String, Object> updateValue = Maps.newHashMap();
                updateValue.put(EntityMeta.BaseVoucher.MATERIAL_SITUATION.code(), relation._2.getCode());
                updateValue.put(EntityMeta.BaseVoucher.SENSITIVE_SITUATION.code(), relation._3.getCode());

                // The target entity enum comes from the index's numeric entity type. Both
                // situation fields are written together even when only one of them is non-zero.
                entityServiceWrapper.updateById(ArchivesTypeEnum.fromValue(Integer.parseInt(relation._1.getEntityType())).get().getEntityEnum(),
                    relation._1.getEntityId(), updateValue);
            }
        });
    }

    /**
     * Rebuilds Relations from stored rows instead of request data. Both the voucher and at least
     * one index row must exist, else ValidateUtils fails. Sorting by ascending left value puts
     * each parent before its descendants in nested-set order.
     */
    @Override
    @OqsTransactional
    public void recalculateRelation(Long voucherId) {
        AccountVoucher accountVoucher = accountVoucherRepository.getById(voucherId);
        ValidateUtils.checkNotNull(accountVoucher, "未查到凭证信息");
        List<ArchiveIndex> archiveIndexes = relationRepository.findArchiveIndexes(voucherId)
            .stream().sorted(Comparator.comparingLong(ArchiveIndex::getLeftValue)).collect(Collectors.toList());
        ValidateUtils.checkNotEmpty(archiveIndexes, "未查到挂接关系");

        Map<Long, Map<String, Object>> archiveMap = Maps.newHashMap();
        // Entities are fetched once per entity id: repeated ids are dropped before grouping by
        // numeric type, then findArchive runs once per type. Collectors.toMap throws
        // IllegalStateException if one query returns two maps with the same id. Since all types
        // share archiveMap, a later type overwrites an earlier one with an equal id.
        Map<Integer, List<ArchiveIndex>> groupIndexMap = archiveIndexes.stream().filter(CommonTools.distinctByKey(ArchiveIndex::getEntityId))
            .collect(Collectors.groupingBy(a -> CommonTools.getInteger(a.getEntityType())));
        groupIndexMap.forEach((type, indexList) -> {
            ArchivesTypeEnum typeEnum = EnumUtil.fromValue(ArchivesTypeEnum.class, type);
            Set<Long> entityIds = indexList.stream().map(ArchiveIndex::getEntityId).collect(Collectors.toSet());
            archiveMap.putAll(commonRepository.findArchive(entityIds, typeEnum).stream().collect(
                Collectors.toMap(map -> MapUtils.getLong(map, "id"), v -> v)));
        });

        List<Relation> relationList = new ArrayList<>();
        // Every index gets a Relation, including those whose ids were dropped above. An index
        // whose entity was not found gets a null entity and a null sensitive flag, since
        // MapUtils.getString returns null for a null map.
        archiveIndexes.forEach(index -> {
            Map<String, Object> archive = archiveMap.get(index.getEntityId());
            String sensitiveFlag = MapUtils.getString(archive, "sensitive_flag");
            Relation relation = Relation.builder().index(index).entity(archive)
                .sensitiveFlag(sensitiveFlag == null ? null : UniteYesNo.fromCode(sensitiveFlag)).build();
            relationList.add(relation);
        });

        calUpdateArchiveInfo(accountVoucher, relationList);
    }


    /**
     * The same sorted relation subtree is attached, for each voucher in the DTO, under the node of
     * that voucher's stored tree matching the root's type and id. That node must exist in the tree
     * and must have no descendants yet, else a BusinessException is thrown. Adding the same
     * subtree twice is therefore refused.
     */
    @Override
    public void receiveAccountDataRelation(AccountDataLevelRelationDto accountDataLevelRelationDto) {
        //根节点，用于确定树root，按照他查找附加节点
        ArchivesEntityDto root = relationService.getRoot(accountDataLevelRelationDto.getRelation());

        //按层级排序关系
        List<RelationDto> relationDtos = relationService.sort(root.getId(), accountDataLevelRelationDto.getRelation());

        accountDataLevelRelationDto.getAccountVouchers().forEach(
            accountVoucher -> {
                // 查树
                Tree<VoucherArchiveIndexEntity> tree = relationRepository.findTree(accountVoucher.getId());

                Optional<VoucherArchiveIndexEntity> node = tree.getNode(
                    entity -> StringUtils.equals(ArchivesTypeEnum.fromEntityType(root.getEntityEnum()).getValue().toString()
                        , entity.getEntityType()) && entity.getEntityId() == root.getId()
                );
                if (!node.isPresent()) {
                    log.warn("此树中已经没有此根节点，voucherId:{},节点类型:{},节点id:{}", accountVoucher.getId(), root.getEntityEnum().getValue(), root.getId());
                    throw new BusinessException("关系中根节点voucherId：{} 不存在", accountVoucher.getId());
                }

                List<VoucherArchiveIndexEntity> subTree = tree.getSubTree(node.get(), false);

                if (subTree.size() > 0) {
                    log.warn("此树中此根节点已经有完整关系，voucherId:{},节点类型:{},节点id:{}", accountVoucher.getId(), root.getEntityEnum().getValue(), root.getId());
                    throw new BusinessException("已经有完整关系voucherId：{}", accountVoucher.getId());
                }

                //根据根节点。按照关系挂接
                addRelationNodes(tree, accountVoucher, relationDtos);

                //计算并更新凭证实体信息
                recalculateRelation(accountVoucher.getId());

                // Nothing was deleted, so the original list is empty. The new list holds every
                // node of the tree object after the additions, not only the added ones.
                applicationEventPublisher.publishEvent(new RelationReceivedEvent(Collections.EMPTY_LIST,
                    tree.getNodes().stream().map(relation -> relation).collect(Collectors.toList())));
            }
        );
    }


    /**
     * For each relation DTO, its children become index nodes pointing at the DTO's parent, that
     * parent is found in the tree by type and id, and the children are added under it. The DTOs
     * must be ordered so each parent was added before it is looked up, else the lookup throws
     * BusinessException. The tree returns nodes whose left/right values shifted; these are written
     * back after all additions, then rows for the new nodes are created.
     */
    public List<Relation> addRelationNodes(Tree<VoucherArchiveIndexEntity> tree, AccountVoucher accountVoucher, List<RelationDto> relationTreeDtos) {

        List<Relation> result = Lists.newArrayList();
        Collection<VoucherArchiveIndexEntity> updateNodes = Lists.newArrayList();


        relationTreeDtos.forEach(relationDto -> {
            //获取节点关系
            List<Relation> relations = relationDto.getChildren().stream().map(archivesRelationChildDto -> {
                //创建实体
                VoucherArchiveIndexEntity index = createEntity(accountVoucher, archivesRelationChildDto.getChild().getId(),
                    ArchivesTypeEnum.fromEntityType(archivesRelationChildDto.getChild().getEntityEnum()),
                    relationDto.getParent().getId(), ArchivesTypeEnum.fromEntityType(relationDto.getParent().getEntityEnum()));
                return new Relation(index, archivesRelationChildDto.getChild().getEntity());
            }).collect(Collectors.toList());

            //添加到树
            List<VoucherArchiveIndexEntity> indexEntities = relations.stream().map(relation -> (VoucherArchiveIndexEntity) relation.getIndex()).collect(Collectors.toList());
            VoucherArchiveIndexEntity parent = tree.getNode(entity -> StringUtils.equals(ArchivesTypeEnum.fromEntityType(relationDto.getParent().getEntityEnum()).getValue().toString()
                , entity.getEntityType()) && entity.getEntityId() == relationDto.getParent().getId()).orElseThrow(() -> new BusinessException("parentId:{} 不在此关系中", relationDto.getParent().getId()));

            //添加到树中，树会自动计算出新的left Value与right Value
            Collection<VoucherArchiveIndexEntity> updates = tree.addNodes(parent, indexEntities);
            updateNodes.addAll(updates);
            result.addAll(relations);
        });

        //更新受影响节点的左右值
        updateNodes.stream().filter(CommonTools.distinctByKey(ArchiveIndex::getEntityId))
            .forEach(n -> {
                entityServiceWrapper.updateById(EntityEnum.ARCHIVE_INDEX, n.getId(), n.toOQSMap());
            });


        // Row creation comes last, after all nodes are placed, so the stored left/right values of
        // the new rows are their final ones.
        createIndex(accountVoucher, result);
        return result;
    }

    /**
     * Spring injects every collaborator through this single constructor.
     */
    public RelationAppServiceImpl(EntityServiceWrapper entityServiceWrapper, RelationService relationService, RelationRepository relationRepository, ApplicationEventPublisher applicationEventPublisher, ImageRepository imageRepository, ConfigArchivesTypeRepository configArchivesTypeRepository, AccountVoucherRepository accountVoucherRepository, ReceiveService receiveService, CommonRepository commonRepository, RelationReceiveRuleManager relationReceiveRuleManager, ArchiveExceptionService archiveExceptionService) {
        this.entityServiceWrapper = entityServiceWrapper;
        this.relationService = relationService;
        this.relationRepository = relationRepository;
        this.applicationEventPublisher = applicationEventPublisher;
        this.imageRepository = imageRepository;
        this.configArchivesTypeRepository = configArchivesTypeRepository;
        this.accountVoucherRepository = accountVoucherRepository;
        this.receiveService = receiveService;
        this.commonRepository = commonRepository;
        this.relationReceiveRuleManager = relationReceiveRuleManager;
        this.archiveExceptionService = archiveExceptionService;
    }


}
