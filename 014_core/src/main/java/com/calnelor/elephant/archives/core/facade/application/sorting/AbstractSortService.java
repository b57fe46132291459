/*
 * Base for manual sorting services: it holds the injected repositories and the shared steps for
 * combining archives under an account voucher and undoing that. generateVirtualArchives creates
 * and saves a virtual voucher. generateRelation attaches the chosen archives, plus any relation
 * tree they already have under another voucher, and sends everything to the relation service in
 * one call. removeBuild and linkedIds read a voucher's index rows by archive type. removeArchive,
 * updateSortingStatusByVoucherId and voucherSubmit change the status of vouchers and their linked
 * archives. Voucher creation, type lookup and submit read the current user from UserInfoHolder.
 */
package com.calnelor.elephant.archives.core.facade.application.sorting;

import cn.hutool.core.lang.Assert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.AccountVoucherEntity;
import com.calnelor.elephant.archives.core.business.entity.ArchiveObjectExpandEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveObjectExpandRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ConfigAccountDataTypeRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ConfigArchivesTypeRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.RelationAppService;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesEntityDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesRelationChildDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchivesRelationDto;
import com.calnelor.elephant.archives.core.facade.dto.RelationDto;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.MaterialStatus;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.BaseVoucher;
import com.calnelor.elephantarchives.entity.ConfigAccountDataType;
import com.calnelor.elephantarchives.entity.ConfigArchivesType;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.Org;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSortService {

    /**
     * Dependencies are field-injected and protected, so they are set only when a subclass is
     * created as a Spring bean, and subclasses use them directly.
     */
    @Autowired
    protected ConfigArchivesTypeRepository configArchivesTypeRepository;

    @Autowired
    protected VoucherService voucherService;

    @Autowired
    protected ConfigAccountDataTypeRepository configAccountDataTypeRepository;

    @Autowired
    protected RelationRepository relationRepository;

    @Autowired
    protected AccountVoucherRepository accountVoucherRepository;

    @Autowired
    protected ArchiveObjectExpandRepository expandRepository;

    @Autowired
    protected ArchiveRepository archiveRepository;

    @Autowired
    protected OrgService orgService;

    @Autowired
    protected RelationAppService relationAppService;

    /**
     * Builds a virtual account voucher from the company, org and business-type keys of archiveMap,
     * marks it as sorted by the current user, saves it and returns it. The org code is looked up
     * by company id; if no org is found, a BusinessException stops the method before anything is
     * saved.
     */
    protected AccountVoucherEntity generateVirtualArchives(JSONObject archiveMap, ArchivesType accountDataObjectType) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        AccountVoucherEntity accountVoucherEntity = new AccountVoucherEntity();
        accountVoucherEntity.setCompanyCode(archiveMap.getString(EntityMeta.BaseVoucher.COMPANY_CODE.code()));
        accountVoucherEntity.setCompanyId(archiveMap.getLong(EntityMeta.BaseVoucher.COMPANY_ID.code()));
        accountVoucherEntity.setCompanyName(archiveMap.getString(EntityMeta.BaseVoucher.COMPANY_NAME.code()));
        accountVoucherEntity.setCompanyTaxNo(archiveMap.getString(EntityMeta.BaseVoucher.COMPANY_TAX_NO.code()));
        accountVoucherEntity.setOrgId(archiveMap.getLong(EntityMeta.BaseVoucher.ORG_ID.code()));
        String orgCode = orgService.getOrgByCompanyId(accountVoucherEntity.getCompanyId())
                .map(Org::getOrgCode)
                .orElseThrow(() -> new BusinessException(String.format("根据公司id:%s 未查询到组织", accountVoucherEntity.getCompanyId())));
        accountVoucherEntity.setOrgCode(orgCode);
        // Fixed codes: the virtual and manual-sort flags are 1, custody form type is 2, material
        // status is 2 and sorting status is 5. checkArchiveType later tests vouchers against
        // status 5 and custody type 2.
        accountVoucherEntity.setVirtualFlag(UniteYesNo._1.getCode());
        accountVoucherEntity.setIsManualSort(UniteYesNo._1.getCode());
        accountVoucherEntity.setCustodyFormType(CustodyFormType._2.getCode());
        accountVoucherEntity.setMaterialStatus(MaterialStatus._2.getCode());
        accountVoucherEntity.setBusinessType(archiveMap.getString(EntityMeta.BaseVoucher.BUSINESS_TYPE.code()));
        accountVoucherEntity.setStatus(VolumeStatus._5.getCode());
        accountVoucherEntity.setSortingUserId(authorizedUser.getAccountId());
        accountVoucherEntity.setSortingUserName(authorizedUser.getUserName());
        accountVoucherEntity.setSortingTime(LocalDateTime.now());
        accountVoucherEntity.setSensitiveFlag(UniteYesNo._0.getCode());
        // The archive type is looked up by tenant, business type, custody type 2 and the given
        // data object type, and its name, id and number are copied onto the voucher.
        ConfigArchivesType configArchivesType = configArchivesTypeRepository.findAllArchivesTypeByTypeNo(authorizedUser.getTenantId(), accountVoucherEntity.getBusinessType(), CustodyFormType._2.getCode(), accountDataObjectType.getCode());
        accountVoucherEntity.setArchiveTypeName(configArchivesType.getTypeName());
        accountVoucherEntity.setArchiveTypeId(configArchivesType.getId());
        accountVoucherEntity.setArchiveTypeNo(configArchivesType.getTypeNo());
        accountVoucherEntity.setCreateTime(DateUtil.asLocalDateTime(System.currentTimeMillis()));
        accountVoucherEntity.setUpdateTime(DateUtil.asLocalDateTime(System.currentTimeMillis()));
        accountVoucherEntity.setTenantId(authorizedUser.getTenantId());
        accountVoucherEntity.setTenantCode(authorizedUser.getTenantCode());
        accountVoucherEntity.setCreateUserId(authorizedUser.getAccountId());
        accountVoucherEntity.setCreateUserName(authorizedUser.getUserName());
        accountVoucherEntity.setUpdateUserId(authorizedUser.getAccountId());
        accountVoucherEntity.setUpdateUserName(authorizedUser.getUserName());
        accountVoucherRepository.saveVoucher(accountVoucherEntity);
        return accountVoucherEntity;
    }

    /**
     * Finds the single data-type configuration for the current tenant that matches the custody
     * type, business type and data object type. No match and more than one match both raise
     * ApplicationException naming the three values, so get(0) runs only on a list of exactly one.
     */
    protected ConfigAccountDataType getAccountType(CustodyFormType custodyType, String businessType, ArchivesType dataObjectType) {
        ValidateUtils.checkNotNull(custodyType, "无此类型");
        ValidateUtils.checkNotNull(dataObjectType, "无此类型");
        List<ConfigAccountDataType> accoutntTypeList = configAccountDataTypeRepository
                .queryByBusinessAndCustody(UserInfoHolder.get().getTenantId(),
                        custodyType.getCode(),
                        businessType,
                        dataObjectType);
        Assert.notEmpty(accoutntTypeList, () -> new ApplicationException("无对应资料类型:{},{},{}", custodyType.getDesc(), businessType, dataObjectType.getDesc()));
        Assert.isFalse(accoutntTypeList.size() > 1, () -> new ApplicationException("对应资料类型不唯一:{},{},{}", custodyType.getDesc(), businessType, dataObjectType.getDesc()));
        return accoutntTypeList.get(0);
    }


    /**
     * Builds the whole relation payload for a voucher. The first RelationDto has the voucher as
     * parent and each archive in archiveIds as a child; each tuple holds an archive id and its
     * archive type value. If an archive is already tied to another voucher, its existing subtree
     * under that voucher is copied in as extra RelationDto entries, optionally limited to the
     * given custody form types.
     */
    protected void generateRelation(AccountVoucher accountVoucher, List<Tuple2<Long, Integer>> archiveIds,List<String> custodyFormTypes) {
        List<RelationDto> relation = new ArrayList<>();
        RelationDto voucherRelation = RelationDto.builder().build();
        relation.add(voucherRelation);
        voucherRelation.setParent(new ArchivesEntityDto(EntityEnum.ACCOUNT_VOUCHER, accountVoucher.getId(), accountVoucher.toOQSMap()));
        List<ArchivesRelationChildDto> children = Lists.newArrayList();
        voucherRelation.setChildren(children);
        archiveIds.forEach(tuple2 -> {
            // fromValueAbsolute turns the type value into the enum that selects which entity to
            // read. The child keeps the archive's material_status as text.
            ArchivesTypeEnum archivesTypeEnum = ArchivesTypeEnum.fromValueAbsolute(tuple2._2());
            Map<String, Object> archiveMap = archiveRepository.getArchive(tuple2._1(),archivesTypeEnum.getEntityEnum());
            ArchivesRelationChildDto childDto = new ArchivesRelationChildDto(new ArchivesEntityDto(archivesTypeEnum.getEntityEnum(), tuple2._1(), archiveMap),
                    CommonTools.getString(archiveMap.get("material_status")));
            children.add(childDto);
            // 资料已关联其他凭证时，将该凭证下的关联关系一并带入
            ArchiveObjectExpandEntity archiveObjectExpandEntity = expandRepository.queryByArchiveId(tuple2._1());
            // Archives with no expand record or no associated voucher add only their own child
            // entry. This return ends the current lambda pass, not the method.
            if(archiveObjectExpandEntity == null || archiveObjectExpandEntity.getAssociateVoucherId() == null){
                return;
            }
            Optional<ArchiveIndex> archiveIndex = relationRepository.findRelation(archiveObjectExpandEntity.getAssociateVoucherId(), archivesTypeEnum, tuple2._1());
            if (!archiveIndex.isPresent()) {
                return;
            }
            // An empty custodyFormTypes list means no custody filter, so all children under the
            // found index are fetched.
            RequestParser requestParser = RequestParser.parse(new ConditionQueryRequest());
            if(CollectionUtils.isNotEmpty(custodyFormTypes)){
                requestParser.field(EntityMeta.ArchiveIndex.CUSTODY_FORM_TYPE.code(), ConditionOp.in, custodyFormTypes);
            }
            List<ArchiveIndex> indexList =  relationRepository.findRelationIncludeChildren(archiveIndex.get(),requestParser.getRequest())._2();
            Map<Long,Tuple2<ArchivesTypeEnum,Map<String,Object>>> archiveGrouoMap = Maps.newHashMap();
            // Index rows are made unique by entity id and grouped by entity type, and each group
            // is loaded with one findArchive call. The results fill one map from id to type and
            // record, which serves both parents and children below.
            Map<Integer,List<ArchiveIndex>> groupIndexMap = indexList.stream().filter(CommonTools.distinctByKey(ArchiveIndex::getEntityId)).collect(Collectors.groupingBy(index->CommonTools.getInteger(index.getEntityType())));
            groupIndexMap.forEach((type,list)->{
                ArchivesTypeEnum typeEnum = EnumUtil.fromValue(ArchivesTypeEnum.class,type);
                Set<Long> entityIds = list.stream().map(ArchiveIndex::getEntityId).collect(Collectors.toSet());
                archiveGrouoMap.putAll(
                    archiveRepository.findArchive(entityIds,typeEnum).stream().collect(Collectors.toMap(map->MapUtils.getLong(map,"id"),v->Tuple.of(typeEnum,v)))
                );
            });

            // Rows are grouped by parent id, skipping the archive's own row, and each group
            // becomes one RelationDto. Example: for archive 11, rows (11, parent 900), (21, parent
            // 11) and (22, parent 11) give the single group {11: [21, 22]}, that is, parent 11
            // with children 21 and 22.
            Map<Long,List<ArchiveIndex>> parentGroup = indexList.stream().filter(index-> !index.getEntityId().equals(tuple2._1())).collect(Collectors.groupingBy(ArchiveIndex::getParentEntityId));
            parentGroup.forEach((id,list)->{
                RelationDto.RelationDtoBuilder relationDto = RelationDto.builder();
                Tuple2<ArchivesTypeEnum,Map<String,Object>> parentTuple = archiveGrouoMap.get(id);
                relationDto.parent(new ArchivesEntityDto(parentTuple._1.getEntityEnum(),id,parentTuple._2));
                List<ArchivesRelationChildDto> childDtos = new ArrayList<>();
                list.forEach(index->{
                    Tuple2<ArchivesTypeEnum,Map<String,Object>> childTuple = archiveGrouoMap.get(index.getEntityId());
                    childDtos.add(new ArchivesRelationChildDto(
                        new ArchivesEntityDto(childTuple._1.getEntityEnum(),index.getEntityId(),childTuple._2),
                        MapUtils.getString(childTuple._2,"material_status")
                    ));
                });
                relationDto.children(childDtos);
                relation.add(relationDto.build());
            });
        });
        
        ArchivesRelationDto archivesRelationDto = ArchivesRelationDto.builder()
                .accountVoucher(accountVoucher)
                .relation(relation).build();
        // The voucher's own relation and all copied subtrees are handed over together in one
        // receiveRelationWithoutLock call after the loop.
        relationAppService.receiveRelationWithoutLock(archivesRelationDto);

    }


    /**
     * Splits the voucher's links of the given archive type into ids to keep and ids asked to be
     * removed. Each linked id found in removeIds is struck from removeSet, and the others are
     * returned. Ids still left in removeSet were never linked and are reported by the check after
     * the loop. Example: the voucher holds 1, 2 and 3, and removeIds is [2, 5]; the result is [1,
     * 3] and removeSet ends as {5}.
     */
    protected List<Long> removeBuild(Long voucherId, List<Long> removeIds, ArchivesTypeEnum archivesType) {
        List<ArchiveIndex> archiveIndexes = relationRepository.findArchiveIndexes(voucherId);
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(archiveIndexes), "无此档案！");
        Set<Long> removeSet = new HashSet<>(removeIds);
        List<Long> newRelationIds = new ArrayList<>();
        archiveIndexes.forEach(index -> {
            // entityType is stored as text and parsed here; a non-numeric value throws
            // NumberFormatException.
            if (archivesType.getValue() == Integer.parseInt(index.getEntityType())) {
                if (removeSet.contains(index.getEntityId())) {
                    removeSet.remove(index.getEntityId());
                } else {
                    newRelationIds.add(index.getEntityId());
                }
            }
        });
        ValidateUtils.checkArgument(CollectionUtils.isNotEmpty(removeSet),
                removeSet.toString() + (archivesType.getName()+"不在档案中！"));
        return newRelationIds;
    }

    /**
     * Ids of the archives of archivesType that the voucher already holds; none without a voucher.
     */
    protected Set<Long> linkedIds(Long voucherId, ArchivesTypeEnum archivesType) {
        Set<Long> linkedIds = new HashSet<>();
        if (voucherId != null) {
            relationRepository.findArchiveIndexes(voucherId).forEach(index -> {
                // Index rows of other archive types are skipped, and the set drops repeated entity
                // ids.
                if (archivesType.getValue() == Integer.parseInt(index.getEntityType())) {
                    linkedIds.add(index.getEntityId());
                }
            });
        }
        return linkedIds;
    }

    /**
     * Sets one sorting status on every archive linked to the voucher. Voucher-type index rows are
     * dropped, the other entity ids are grouped by their type string, and one updateStoringStatus
     * call is made per type, so links of two archive types cause two updates.
     */
    protected void updateSortingStatusByVoucherId(Long voucherId,VolumeStatus volumeStatus) {
        List<ArchiveIndex> indexList = relationRepository.findArchiveIndexes(voucherId);
        Map<String, List<Long>> entityMappings = indexList.stream().filter(archive -> !ArchivesTypeEnum.VOUCHER.getValue().equals(Integer.parseInt(archive.getEntityType())))
                .collect(Collectors.groupingBy(ArchiveIndex::getEntityType, Collectors.mapping(ArchiveIndex::getEntityId, Collectors.toList())));
        entityMappings.forEach((key, value) -> {
            ArchivesTypeEnum typeEnum = ArchivesTypeEnum.fromValueAbsolute(Integer.parseInt(key));
            archiveRepository.updateStoringStatus(value, volumeStatus.getCode(), typeEnum.getEntityEnum());
        });
    }

    /**
     * Cancels the combination for the given vouchers. It checks each voucher, moves the linked
     * archives back to earlier statuses, then deletes the vouchers and their index rows. It
     * returns a success message, or the collected bill notes when some archives were sent back.
     */
    protected String removeArchive(List<Long> ids) {
        checkArchiveType(ids);
        List<ArchiveIndex> archiveIndexes = relationRepository.findArchiveIndexes(ids);
        Map<String, List<Long>> entityMappings = archiveIndexes.stream().filter(achinve -> !ArchivesTypeEnum.VOUCHER.getValue().equals(Integer.parseInt(achinve.getEntityType())))
                .collect(Collectors.groupingBy(ArchiveIndex::getEntityType, Collectors.mapping(ArchiveIndex::getEntityId, Collectors.toList())));
        StringBuilder builder = new StringBuilder();
        entityMappings.forEach((key, value) -> {
            ArchivesTypeEnum typeEnum = ArchivesTypeEnum.fromValueAbsolute(Integer.parseInt(key));
            List<Map<String, Object>> list = archiveRepository.listArchive(value, typeEnum.getEntityEnum());
            List<Long> updateIds = new ArrayList<>();
            List<Long> backIds = new ArrayList<>();
            // Each archive must be at sorting status 5, or the method throws at once. For each
            // archive, the one related voucher of custody type 1 decides the new status: if that
            // voucher's status is not 0, the archive is later set to 4; if it is 0, the archive is
            // later set to 0 and its bill info is added to the message.
            list.forEach(map -> {
                Long id = CommonTools.getLong(map.get("id"));
                if (VolumeStatus._5.getCode().equals(map.get("sorting_status"))) {
                    BaseVoucher baseVoucher = relationRepository.findSingleRelationVoucher(id, typeEnum, CustodyFormType._1);
                    if (!VolumeStatus._0.getCode().equals(baseVoucher.getStatus())) {
                        updateIds.add(id);
                    } else {
                        backIds.add(id);
                        builder.append(bulidInfo(typeEnum, map));
                    }
                } else {
                    throw new ApplicationException(bulidInfo(typeEnum, map) + "资料状态不正确，非已整理状态！");
                }
            });
            if (CollectionUtils.isNotEmpty(updateIds)) {
                archiveRepository.updateStoringStatus(updateIds, VolumeStatus._4.getCode(), typeEnum.getEntityEnum());
            }
            if (CollectionUtils.isNotEmpty(backIds)) {
                archiveRepository.updateStoringStatus(backIds, VolumeStatus._0.getCode(), typeEnum.getEntityEnum());
            }
        });
        // Deletion runs after every type has been processed, so the index rows still exist during
        // the relation lookups in the loop. Deleting zero index rows counts as failure and throws.
        accountVoucherRepository.deleteVoucherByIds(ids);
        if (relationRepository.deleteArchivesIndexByVoucherIds(ids) < 1) {
            throw new ApplicationException("更新失败！{}", JSON.toJSONString(ids));
        }
        return StringUtils.isBlank(builder) ? "取消组合成功!" : builder.toString() + "该资料关联的电子凭证档案已被退回，取消组合后将不再生成纸质档案任务的待办!";
    }

    /**
     * Returns "name:billNo," only for types whose archives type code equals ArchivesType 2. Any
     * other type gets an empty string, so its error message has no prefix.
     */
    private String bulidInfo(ArchivesTypeEnum typeEnum, Map<String, Object> map) {
        StringBuilder builder = new StringBuilder();
        if (ArchivesType._2.getCode().equals(typeEnum.getArchivesType().getCode())) {
            builder.append(typeEnum.getName()).append(":").append(map.get(EntityMeta.OriginalBill.BILL_NO.code())).append(",");
        }
        return builder.toString();
    }

    /**
     * Loads all requested vouchers in one query, then checks each id in request order. The voucher
     * must exist, and its status and custody form type are tested against codes 5 and 2, with
     * messages naming the archive number. toMap throws IllegalStateException if the repository
     * returns the same id twice.
     */
    private void checkArchiveType(List<Long> ids) {
        List<AccountVoucher> voucherList = accountVoucherRepository.listByVoucherIds(ids);
        Map<Long, AccountVoucher> voucherMap = voucherList.stream().collect(Collectors.toMap(AccountVoucher::getId, v -> v));
        ids.forEach(id -> {
            AccountVoucher voucher = voucherMap.get(id);
            ValidateUtils.checkNotNull(voucher, "未查询到档案,请刷新");
            ValidateUtils.checkArgument(!VolumeStatus._5.getCode().equals(voucher.getStatus()), "当前档案状态不正确:" + voucher.getArchiveNo());
            ValidateUtils.checkArgument(!CustodyFormType._2.getCode().equals(voucher.getCustodyFormType()), "非纸质类型档案:" + voucher.getArchiveNo());
        });
    }


    /**
     * Marks the vouchers as submitted after the same checks as removeArchive. One selective update
     * over all ids writes status 0, the current user's id and name, and the current time. Only an
     * update of zero rows throws; updating fewer rows than there are ids still passes.
     */
    protected void voucherSubmit(List<Long> ids) {
        checkArchiveType(ids);
        AccountVoucher entity = new AccountVoucher();
        entity.setStatus(VolumeStatus._0.getCode());
        entity.setSubmitUserId(UserInfoHolder.get().getId());
        entity.setSubmitUserName(UserInfoHolder.get().getUserName());
        entity.setSubmitTime(DateUtil.nowLocalDateTime());
        if (voucherService.updateAccountVouchersSelective(ids, entity) < 1) {
            throw new ApplicationException("更新失败！{}", JSON.toJSONString(ids));
        }
    }
}
