/*
 * Sorts original bills and their attachments into account-voucher archives. Custody changes go
 * through updateAttachement and updateBillCustody: before writing the new custody form, each saves
 * an expand record that holds the previous custody code and manual flag _1. recalculateCustody
 * then derives a parent bill's custody from its children via judgeBillCustody. composeBill,
 * addBill and removeBillFromVoucher all end in composeBillExecute, which checks the bills, finds
 * or creates the voucher, rebuilds the relations and sets sorting status _5. paperArchiveSorting
 * sets or resets the sorting status of archives linked to a voucher whose custody is _1.
 */
package com.calnelor.elephant.archives.core.facade.application.sorting;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.AccountVoucherEntity;
import com.calnelor.elephant.archives.core.business.entity.ArchiveObjectExpandEntity;
import com.calnelor.elephant.archives.core.business.entity.AttachementEntity;
import com.calnelor.elephant.archives.core.business.entity.BillEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.management.context.repository.AttachementRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.BillRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.AttachmentService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillArchiveRemoveDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillArchiveSubmitDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillComposeDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillIdDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillOperateDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.CustodyTypeUpdateDto;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.ManualFlag;
import com.calnelor.elephantarchives.dict.MaterialStatus;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.ConfigAccountDataType;
import com.calnelor.elephantarchives.entity.OriginalBill;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class BillSortFacadeImpl extends AbstractSortService implements BillSortFacade {

    private static final Logger log = LoggerFactory.getLogger(BillSortFacadeImpl.class);

    /**
     * Set once by the constructor and never reassigned.
     */
    private final BillRepository billRepository;
    private final AttachementRepository attachementRepository;
    private final AttachmentService attachmentService;

    /**
     * Writes the attachment first, then reads its parent index. The attachment must be written
     * before recalculateCustody runs, because that method reloads every child from the repository;
     * otherwise it would see the old custody code. If the parent's custody code already equals the
     * target, the parent and the voucher relations are left untouched.
     */
    @Override
    @OqsTransactional
    public void updateCustodyType(@Valid CustodyTypeUpdateDto dto) {
        AttachementEntity entity = attachementRepository.findEntityById(dto.getId());
        ValidateUtils.checkNotNull(entity, "未查询到附件：" + dto.getId());
        CustodyFormType targetCustodyType = CustodyFormType.fromCode(dto.getCustodyType());
        ValidateUtils.checkArgument(targetCustodyType.getCode().equals(entity.getCustodyFormType()), "状态已修改成功！");
        ValidateUtils.checkArgument(!attachmentService.judgeCustodyFormTypeUpdateFlag(entity), "该附件类型不可以修改保管形式！");
        updateAttachement(entity, targetCustodyType);
        // The parent is looked up by the attachment id, with type ATTACHMENT and custody _1 as the
        // lookup arguments. Its entity id and voucher id feed the two recalculation calls below.
        ArchiveIndex parentIndex = relationRepository.getParentByChildId(entity.getId(),
                ArchivesTypeEnum.ATTACHMENT, CustodyFormType._1);
        if (targetCustodyType.getCode().equals(CommonTools.getString(parentIndex.getCustodyFormType()))) {
            return;
        }
        recalculateCustody(parentIndex.getEntityId());
        // Runs after the parent bill's custody is updated, so the relation recalculation sees the
        // new bill state.
        relationAppService.recalculateRelation(parentIndex.getVoucherId());
    }

    /**
     * Sets a bill to custody _1 and moves each of its attachments that are at custody _3 to _1 as
     * well. The attachments are found through the bill's first archive index, and the voucher of
     * that index is recalculated at the end.
     */
    @Override
    @OqsTransactional
    public void updateBillElectric(@Valid BillIdDto dto) {
        BillEntity entity = billRepository.findEntityById(dto.getId());
        ValidateUtils.checkNotNull(entity, "未查询到单据：" + dto.getId());
        ValidateUtils.checkArgument(!CustodyFormType._3.getCode().equals(entity.getCustodyFormType()),
                "保管形势非" + CustodyFormType._3.getDesc());
        // The expand id is read from the bill's ext map under "originalBillOtoExpand.id".
        // CommonTools.getLong may yield null, in which case the manual-flag check is skipped.
        Long expandId = CommonTools.getLong(entity.getExt().get("originalBillOtoExpand.id"));
        if (expandId != null) {
            Optional.ofNullable(expandRepository.queryByExpandId(expandId)).ifPresent(expand ->
                    ValidateUtils.checkArgument(!ManualFlag._1.getCode().equals(expand.getManualFlagCustodyType()),
                            "非手工修改单据!")
            );
        }
        // updateBillCustody returns early if the bill is already _1, so a bill in that state
        // writes no expand record.
        updateBillCustody(entity.getId(), CustodyFormType._1);
        List<ArchiveIndex> archiveIndex = relationRepository.findArchiveIndex(entity.getId(), null);
        ValidateUtils.checkNotNull(archiveIndex, "未查到挂接关系！");
        ValidateUtils.checkArgument(archiveIndex.size() > 1, entity.getId() + "存在多个档案下");
        // Builds a condition request that keeps only child indexes whose entity type is ATTACHMENT
        // and whose custody code is _3.
        RequestParser requestParser = RequestParser.parse(new ConditionQueryRequest());
        requestParser.field(EntityMeta.ArchiveIndex.CUSTODY_FORM_TYPE.code(), ConditionOp.eq, CustodyFormType._3.getCode());
        requestParser.field(EntityMeta.ArchiveIndex.ENTITY_TYPE.code(), ConditionOp.eq, ArchivesTypeEnum.ATTACHMENT.getValue());
        // findRelationIncludeChildren returns a tuple; its second element holds the child indexes
        // that match the request.
        List<ArchiveIndex> list = relationRepository.findRelationIncludeChildren(archiveIndex.get(0), requestParser.getRequest())._2();
        // Each attachment is updated separately, so each gets its own expand record, which stores
        // its original custody code and manual flag _1.
        list.forEach(index -> {
            AttachementEntity attachementEntity = attachementRepository.findEntityById(index.getEntityId());
            updateAttachement(attachementEntity, CustodyFormType._1);
        });
        relationAppService.recalculateRelation(archiveIndex.get(0).getVoucherId());
    }

    /**
     * Builds a partial AttachementEntity holding only the id, the expand link, the custody code,
     * the four account-type fields and the business type. The repository update therefore carries
     * just these fields. The account type is resolved from the new custody form, the attachment's
     * current business type and ArchivesType._4. The business type is then overwritten with the
     * account type's own.
     */
    private void updateAttachement(AttachementEntity entity, CustodyFormType custodyType) {
        ArchiveObjectExpandEntity expandEntity = new ArchiveObjectExpandEntity();
        expandEntity.setOriginalCustodyType(entity.getCustodyFormType());
        expandEntity.setManualFlagCustodyType(ManualFlag._1.getCode());
        // The expand record saved here stores the attachment's custody code from before the
        // change. For example, an attachment at _3 being set to _1 gets OriginalCustodyType = _3's
        // code.
        Long expandId = expandRepository.saveOrUpdate(expandEntity, EntityEnum.ATTACHEMENT, entity);
        AttachementEntity updateEntity = new AttachementEntity();
        // The attachment is linked to its expand record through the "attachementOtoExpand.id" ext
        // key.
        updateEntity.setExt(MapUtil.of("attachementOtoExpand.id", expandId));
        updateEntity.setId(entity.getId());
        updateEntity.setCustodyFormType(custodyType.getCode());
        ConfigAccountDataType accoutntType = getAccountType(custodyType, entity.getBusinessType(), ArchivesType._4);
        updateEntity.setAccountDataTypeNo(accoutntType.getTypeNo());
        updateEntity.setAccountDataTypeId(accoutntType.getId());
        updateEntity.setAccountDataTypeName(accoutntType.getTypeName());
        updateEntity.setBusinessType(accoutntType.getBusinessType());
        attachementRepository.updateAttachement(updateEntity);
    }

    /**
     * Reloads the bill and does nothing when the custody code is unchanged. In that case no expand
     * record is written either.
     */
    private void updateBillCustody(Long id, CustodyFormType custodyType) {
        BillEntity entity = billRepository.findEntityById(id);
        if (custodyType.getCode().equals(entity.getCustodyFormType())) {
            return;
        }
        ArchiveObjectExpandEntity expandEntity = new ArchiveObjectExpandEntity();
        expandEntity.setOriginalCustodyType(entity.getCustodyFormType());
        expandEntity.setManualFlagCustodyType(ManualFlag._1.getCode());
        Long expandId = expandRepository.saveOrUpdate(expandEntity, EntityEnum.ORIGINAL_BILL, entity);
        BillEntity updateEntity = new BillEntity();
        // Same ext key that updateBillElectric reads to find the expand record and check its
        // manual flag.
        updateEntity.setExt(MapUtil.of("originalBillOtoExpand.id", expandId));
        updateEntity.setId(id);
        updateEntity.setCustodyFormType(custodyType.getCode());
        // Custody _1 pairs with material status _1 and sorting status _3. Any other custody pairs
        // with sorting status _4 and material status _2.
        if (CustodyFormType._1.getCode().equals(custodyType.getCode())) {
            updateEntity.setMaterialStatus(MaterialStatus._1.getCode());
            updateEntity.setSortingStatus(VolumeStatus._3.getCode());
        } else {
            updateEntity.setSortingStatus(VolumeStatus._4.getCode());
            updateEntity.setMaterialStatus(MaterialStatus._2.getCode());
        }
        billRepository.updateBill(updateEntity);
    }

    /**
     * Loads every child of the parent bill and judges their combined custody. An empty child list
     * throws. A judged _1 also throws instead of updating. Because judgeBillCustody returns only
     * _1 or _3, the update below always sets _3.
     */
    private void recalculateCustody(Long parentId) {
        List<ArchiveIndex> indexList = relationRepository.findChildByEntityId(parentId);
        if (CollectionUtils.isEmpty(indexList)) {
            throw new ApplicationException("未查询到关系节点");
        }
        // Removes any index whose entity id is the parent itself. Each remaining child is loaded
        // as a map through the entity enum of its type; the type string is parsed with
        // Integer.valueOf, so a non-numeric type throws NumberFormatException.
        List<Map<String, Object>> archiveMap = indexList.stream()
                .filter(index -> !parentId.equals(index.getEntityId()))
                .map(index -> archiveRepository.getArchive(index.getEntityId(),
                        ArchivesTypeEnum.fromValueAbsolute(Integer.valueOf(index.getEntityType())).getEntityEnum()))
                .collect(Collectors.toList());
        // 保管形式 2和3 需要为电子保管，1都为纸质保管形式时为纸质
        CustodyFormType custodyFormType = judgeBillCustody(archiveMap);
        if (custodyFormType.getCode().equals(CustodyFormType._1.getCode())) {
            throw new ApplicationException("禁止将所有会计资料都修改为电子保管！请返回至列表页移除该待办!");
        }
        updateBillCustody(parentId, custodyFormType);
    }

    /**
     * Returns _3 as soon as any child map has custody code _2 or _3 under the OriginalBill custody
     * key; otherwise it returns _1. An empty list also gives _1. Example: children with codes [_1,
     * _2] give _3, while [_1, _1] give _1.
     */
    private CustodyFormType judgeBillCustody(List<Map<String, Object>> archiveMap) {
        boolean flag = true;
        for (Map<String, Object> map : archiveMap) {
            if (CustodyFormType._2.getCode().equals(CommonTools.getString(map.get(EntityMeta.OriginalBill.CUSTODY_FORM_TYPE.code()))) ||
                    CustodyFormType._3.getCode().equals(CommonTools.getString(map.get(EntityMeta.OriginalBill.CUSTODY_FORM_TYPE.code())))) {
                flag = false;
            }
        }
        if (flag) {
            return CustodyFormType._1;
        }
        return CustodyFormType._3;
    }

    @Override
    @OqsTransactional
    public void composeBill(@Valid BillComposeDto dto) {
        // Passing a null voucher id makes composeBillExecute create a new virtual archive rather
        // than reuse one.
        composeBillExecute(dto.getIds(), null);
    }

    /**
     * Checks that the bills exist, then counts their distinct company codes and checks each bill's
     * sorting status, custody form and business type. It then resolves the voucher, rebuilds the
     * relations for the given ids and sets the voucher's sorting status to _5. addBill and
     * removeBillFromVoucher pass a voucher id, so the existing voucher is reused.
     */
    private void composeBillExecute(List<Long> ids, Long voucherId) {
        List<BillEntity> list = checkBillExist(ids);
        long count = list.stream().map(OriginalBill::getCompanyCode).distinct().count();
        ValidateUtils.checkArgument(count > 1L, "所选会计资料不在同一公司!");
        // Bill ids already linked to this voucher. The status check below uses them so that _5 on
        // a bill already under this voucher is treated apart from _5 on other bills.
        Set<Long> linkedIds = linkedIds(voucherId, ArchivesTypeEnum.BILL);
        list.forEach(entity -> {
            ValidateUtils.checkArgument(!VolumeStatus._4.getCode().equals(entity.getSortingStatus())
                    && !(linkedIds.contains(entity.getId()) && VolumeStatus._5.getCode().equals(entity.getSortingStatus())),
                    entity.getBillNo() + "单据未在待整理中!");
            ValidateUtils.checkArgument(CustodyFormType._1.getCode().equals(entity.getCustodyFormType()),
                    entity.getBillNo() + "单据非纸质!");
            ValidateUtils.checkArgument(!BusinessType._2.getCode().equals(entity.getBusinessType()),
                    entity.getBillNo() + "单据不是对私业务!");
        });
        AccountVoucherEntity accountVoucherEntity;
        // With a voucher id, the stored voucher is converted into an entity through its OQS map.
        // Without one, a virtual archive of ArchivesType._2 is generated from the fields of the
        // first bill returned by the repository.
        if (voucherId != null) {
            AccountVoucher accountVoucher = accountVoucherRepository.getById(voucherId);
            ValidateUtils.checkNotNull(accountVoucher, "无此档案！");
            accountVoucherEntity = ToMapConverter.map2entity(accountVoucher.toOQSMap(), AccountVoucherEntity.class);
        } else {
            accountVoucherEntity = generateVirtualArchives(new JSONObject(ToMapConverter.entity2map(list.get(0))), ArchivesType._2);
        }
        ValidateUtils.checkNotNull(accountVoucherEntity, "无此档案！");
        // Built from the ids argument rather than the loaded list, with each id paired with the
        // BILL type value as required by generateRelation.
        List<Tuple2<Long, Integer>> archiveIds = ids.stream()
                .map(id -> Tuple.of(id, ArchivesTypeEnum.BILL.getValue()))
                .collect(Collectors.toList());
        generateRelation(accountVoucherEntity, archiveIds, Arrays.asList(CustodyFormType._2.getCode(), CustodyFormType._3.getCode()));
        // Runs after generateRelation, so the status update by voucher id can reach the relations
        // that were just created.
        updateSortingStatusByVoucherId(accountVoucherEntity.getId(), VolumeStatus._5);
    }

    @Override
    @OqsTransactional
    public String removeBillArchive(@Valid BillArchiveRemoveDto dto) {
        // Delegates to the inherited removeArchive and returns its result unchanged.
        return removeArchive(dto.getIds());
    }

    @Override
    @OqsTransactional
    public void removeBillFromVoucher(@Valid BillOperateDto dto) {
        // removeBuild yields the bill ids that stay under the voucher. An empty result throws
        // instead of leaving an empty voucher.
        List<Long> newRelationIds = removeBuild(dto.getVoucherId(), dto.getBillIds(), ArchivesTypeEnum.BILL);
        if (newRelationIds.size() == 0) {
            throw new ApplicationException("禁止移除全部会计资料,请返回至列表页取消档案组合!");
        }
        // The remaining bills are re-composed under the same voucher first. After that, the
        // removed bills have their status set to _4 through updateStoringStatus.
        composeBillExecute(newRelationIds, dto.getVoucherId());
        archiveRepository.updateStoringStatus(dto.getBillIds(), VolumeStatus._4.getCode(), EntityEnum.ORIGINAL_BILL);
    }

    @Override
    @OqsTransactional
    public void addBill(@Valid BillOperateDto dto) {
        // Gathers every index under the voucher. The bill ids among them are appended to the
        // requested ids, so the voucher is rebuilt from the old bills plus the new ones.
        List<ArchiveIndex> archiveIndexes = relationRepository.findArchiveIndexes(dto.getVoucherId());
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(archiveIndexes), "无此档案！");
        List<Long> newRelationIds = new ArrayList<>(dto.getBillIds());
        archiveIndexes.forEach(index -> {
            // The index's entity type string is parsed as an int; only bill children are kept, so
            // attachment and other indexes are not passed to composeBillExecute.
            if (ArchivesTypeEnum.BILL.getValue() == Integer.parseInt(index.getEntityType())) {
                newRelationIds.add(index.getEntityId());
            }
        });
        composeBillExecute(newRelationIds, dto.getVoucherId());
    }

    @Override
    @OqsTransactional
    public void submit(@Valid BillArchiveSubmitDto dto) {
        voucherSubmit(dto.getVoucherIds());
    }

    private List<BillEntity> checkBillExist(List<Long> ids) {
        List<BillEntity> list = billRepository.findByIdList(ids);
        // Collectors.toMap throws IllegalStateException if the repository returns two bills with
        // the same id. The map is used only to check that each requested id was found. The
        // returned list keeps the repository's order.
        Map<Long, BillEntity> billMap = list.stream().collect(Collectors.toMap(OriginalBill::getId, v -> v));
        ids.forEach(id -> ValidateUtils.checkNotNull(billMap.get(id), "未查询到该单据:" + id));
        return list;
    }

    @Override
    public BillEntity queryElectricBill(@NotBlank String billNo) {
        // The bill number is looked up only within the tenant of the current user, taken from
        // UserInfoHolder.
        BillEntity entity = billRepository.findByBillNo(billNo, UserInfoHolder.get().getTenantId());
        ValidateUtils.checkNotNull(entity, "单据号不存在：未查询到相关单据");
        ValidateUtils.checkArgument(!BusinessType._2.getCode().equals(entity.getBusinessType()), "单据存在异常：非对私单据");
        ValidateUtils.checkArgument(VolumeStatus._4.getCode().equals(entity.getSortingStatus())
                || VolumeStatus._5.getCode().equals(entity.getSortingStatus()), "单据存在异常：该单据已加入待办列表，请勿重复添加");
        ValidateUtils.checkArgument(!CustodyFormType._1.getCode().equals(entity.getCustodyFormType()), "单据存在异常：非电子单据");
        ValidateUtils.checkArgument(!VolumeStatus._3.getCode().equals(entity.getSortingStatus()), "单据存在异常：请核实单据所属电子档案已接收");
        return entity;
    }

    @Override
    @OqsTransactional
    public void paperArchiveSorting(Map<String, Object> accountMap, boolean backFlag) {
        AccountVoucherEntity voucherEntity = ToMapConverter.map2entity(accountMap, AccountVoucherEntity.class);
        Optional.ofNullable(voucherEntity).ifPresent(v -> {
            if (!CustodyFormType._1.getCode().equals(v.getCustodyFormType())) {
                return;
            }
            List<ArchiveIndex> indexList = relationRepository.findIndexesAndExclude(v.getId(), "entity_id",
                    "entity_type");
            if (CollectionUtils.isEmpty(indexList)) {
                return;
            }
            // Groups the indexes by their parsed entity type, so that archives are loaded once per
            // type rather than once per index.
            Map<ArchivesTypeEnum, List<ArchiveIndex>> indexGroup = indexList.stream().collect(Collectors.groupingBy(i ->
                    ArchivesTypeEnum.fromValueAbsolute(Integer.valueOf(Integer.parseInt(i.getEntityType())))));
            Map<ArchivesTypeEnum, Map<Long, Map<String, Object>>> archiveGroup = Maps.newHashMap();
            indexGroup.forEach((type, archive) -> {
                Set<Long> entityIds = archive.stream().map(ArchiveIndex::getEntityId).collect(Collectors.toSet());
                List<Map<String, Object>> archives = archiveRepository.listArchive(entityIds, type.getEntityEnum());
                archiveGroup.put(type, archives.stream().collect(Collectors.toMap(k -> CommonTools.getLong(k.get("id")), c -> c, (o1, n) -> n)));
            });
            indexList.forEach(index -> {
                ArchivesTypeEnum type = ArchivesTypeEnum.fromValueAbsolute(Integer.valueOf(Integer.parseInt(index.getEntityType())));
                // Indexes whose type group loaded no archives are skipped.
                Map<Long, Map<String, Object>> archiveTypeMap = archiveGroup.get(type);
                if (MapUtils.isNotEmpty(archiveTypeMap)) {
                    Map<String, Object> archiveMap = archiveTypeMap.get(index.getEntityId());
                    String sortingStatus = CommonTools.getString(archiveMap.get("sorting_status"));

                    // Return path: archives not at _5 are reset to _0, but only when their expand
                    // record names this voucher as its associate voucher. Archives claimed by
                    // another voucher through updateExpandDate are left as they are.
                    if (backFlag) {
                        if (!VolumeStatus._5.getCode().equals(sortingStatus)) {
                            ArchiveObjectExpandEntity archiveObjectExpandEntity = expandRepository.queryByArchiveId(index.getEntityId());
                            if (archiveObjectExpandEntity != null
                                    && v.getId().equals(archiveObjectExpandEntity.getAssociateVoucherId())) {
                                archiveRepository.updateStoringStatus(ListUtil.of(index.getEntityId()), VolumeStatus._0.getCode(), type.getEntityEnum());
                            }
                        }
                    } else {
                        // Forward path: only archives with a blank or _0 sorting status are
                        // touched. Custody _1 on the index gives _3, and any other custody gives
                        // _4; the expand record is then stamped with this voucher.
                        if (StringUtils.isBlank(sortingStatus) || VolumeStatus._0.getCode().equals(sortingStatus)) {
                            if (CustodyFormType._1.getCode().equals(index.getCustodyFormType())) {
                                archiveRepository.updateStoringStatus(ListUtil.of(index.getEntityId()), VolumeStatus._3.getCode(), type.getEntityEnum());
                            } else {
                                archiveRepository.updateStoringStatus(ListUtil.of(index.getEntityId()), VolumeStatus._4.getCode(), type.getEntityEnum());
                            }
                            updateExpandDate(archiveMap, type.getEntityEnum(), v);
                        }
                    }
                }
            });
        });
    }

    @Override
    @OqsTransactional
    public void paperArchiveSorting(Long voucherId, boolean backFlag) {
        AccountVoucher accountVoucher = accountVoucherRepository.getById(voucherId);
        ValidateUtils.checkNotNull(accountVoucher, "无此档案！");
        paperArchiveSorting(accountVoucher.toOQSMap(), backFlag);
    }

    /**
     * Saves an expand record with the archive id, the current time as backlog date and the
     * voucher's id and number. The associate voucher id stored here is what the return path of
     * paperArchiveSorting compares against.
     */
    private void updateExpandDate(Map<String, Object> archiveMap, EntityEnum entityEnum, AccountVoucherEntity entity) {
        ArchiveObjectExpandEntity archiveObjectExpandEntity = new ArchiveObjectExpandEntity();
        archiveObjectExpandEntity.setEntityId(MapUtils.getLong(archiveMap, "id"));
        archiveObjectExpandEntity.setBacklogDate(LocalDateTime.now());
        archiveObjectExpandEntity.setAssociateVoucherId(entity.getId());
        archiveObjectExpandEntity.setAssociateVoucherNo(entity.getVoucherNo());
        expandRepository.saveOrUpdate(archiveMap, archiveObjectExpandEntity, entityEnum);
    }

    /**
     * Constructor injection for the three fields.
     */
    public BillSortFacadeImpl(BillRepository billRepository,
                              AttachementRepository attachementRepository,
                              AttachmentService attachmentService) {
        this.billRepository = billRepository;
        this.attachementRepository = attachementRepository;
        this.attachmentService = attachmentService;
    }
}
