/*
 * Groups paper attachments with the business type the message calls manual-voucher into
 * account-voucher archives, and adds, removes, cancels and submits those groupings. combination,
 * add and remove all end in combinationExecute, which checks the attachments, gets or creates the
 * voucher, writes relations and sets sorting status _5. add and remove rebuild the voucher's full
 * attachment id list first, so each change re-checks the whole group. relationRepository,
 * accountVoucherRepository and archiveRepository are used here without local fields, so they come
 * from AbstractSortService.
 */
package com.calnelor.elephant.archives.core.facade.application.sorting;

import com.alibaba.fastjson.JSONObject;
import com.google.api.client.util.Lists;
import com.calnelor.elephant.archives.core.business.entity.AccountVoucherEntity;
import com.calnelor.elephant.archives.core.business.entity.AttachementEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.management.context.repository.AttachementRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.RelationAppService;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.dto.sort.AttachmentOperateDto;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.Attachement;
import com.calnelor.elephantarchives.metadata.EntityMeta;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class AttachmentSortFacadeImpl extends AbstractSortService implements AttachmentSortFacade {

    private static final Logger log = LoggerFactory.getLogger(AttachmentSortFacadeImpl.class);

    private final AttachementRepository attachementRepository;

    private final RelationAppService relationAppService;


    @Override
    public void combination(List<Long> ids) {
        combinationExecute(ids, null);
    }

    @Override
    public String cancelCombination(List<Long> ids) {
        return removeArchive(ids);
    }

    @Override
    public void submit(List<Long> ids) {
        voucherSubmit(ids);
    }

    /**
     * The new list is the dto ids followed by the ids of the voucher's current attachment indexes.
     * For example, linked 5 and 6 plus added 7 gives [7, 5, 6] for re-checking.
     */
    @Override
    public void add(@Valid AttachmentOperateDto dto) {
        List<ArchiveIndex> archiveIndexes = relationRepository.findArchiveIndexes(dto.getVoucherId());
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(archiveIndexes), "无此档案！");
        List<Long> newRelationIds = new ArrayList<>(dto.getAttachmentIds());
        //排除掉非附件的relation
        archiveIndexes.forEach(index -> {
            // Only ATTACHMENT-type indexes count. Integer.parseInt throws NumberFormatException on
            // a non-numeric entity type.
            if (ArchivesTypeEnum.ATTACHMENT.getValue() == Integer.parseInt(index.getEntityType())) {
                newRelationIds.add(index.getEntityId());
            }
        });
        combinationExecute(newRelationIds, dto.getVoucherId());
    }

    /**
     * Kept ids are the voucher's attachments not named in the dto. Unmatched dto ids, or an empty
     * kept list, stop the call before anything is relinked.
     */
    @Override
    public void remove(@Valid AttachmentOperateDto dto) {
        List<ArchiveIndex> archiveIndexes = relationRepository.findArchiveIndexes(dto.getVoucherId());
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(archiveIndexes), "无此档案！");
        Set<Long> removeSet = new HashSet<>(dto.getAttachmentIds());
        List<Long> newRelationIds = new ArrayList<>();
        archiveIndexes.forEach(index -> {
            if (ArchivesTypeEnum.ATTACHMENT.getValue() == Integer.parseInt(index.getEntityType())) {
                if (removeSet.contains(index.getEntityId())) {
                    // Matched ids leave the set, so what remains are ids the voucher never held.
                    removeSet.remove(index.getEntityId());
                } else {
                    newRelationIds.add(index.getEntityId());
                }
            }
        });
        ValidateUtils.checkArgument(CollectionUtils.isNotEmpty(removeSet), removeSet.toString() + "附件不在档案中！");
        if(newRelationIds.size() == 0) {
            throw new ApplicationException("禁止移除全部会计资料,请返回至列表页取消档案组合!");
        }
        // Relinking and the _5 update run before the removed attachments are set back to status
        // _4.
        combinationExecute(newRelationIds, dto.getVoucherId());
        //更新附件的状态
        archiveRepository.updateStoringStatus(dto.getAttachmentIds(), VolumeStatus._4.getCode(), EntityEnum.ATTACHEMENT);
    }

    /**
     * ids must be the complete attachment list for the voucher; voucherId null creates an archive
     * of ArchivesType._4, otherwise the existing voucher is loaded.
     */
    private void combinationExecute(List<Long> ids, Long voucherId) {
        List<AttachementEntity> attachments = checkAttachmentExist(ids);
        //检查附件会计资料类型
        long count = attachments.stream().map(Attachement::getAccountDataTypeNo).distinct().count();
        ValidateUtils.checkArgument(count > 1, "所选会计资料不是同一资料类型!");
        //检查附件公司代码
        count =  attachments.stream().map(Attachement::getCompanyCode).distinct().count();
        ValidateUtils.checkArgument(count > 1, "所选会计资料不在同一公司!");
        // Lets attachments already linked to this voucher pass the status check below while they
        // hold status _5.
        Set<Long> linkedIds = linkedIds(voucherId, ArchivesTypeEnum.ATTACHMENT);
        attachments.forEach(entity -> {
            // Custody form types _2 and _3 match the non-paper message.
            ValidateUtils.checkArgument(!Arrays.asList(CustodyFormType._2.getCode(), CustodyFormType._3.getCode()).contains(entity.getCustodyFormType()), "所选附件中含有非纸质,无法进行组合!");
            // Any business type other than _3 matches the message's not-manual-voucher case.
            ValidateUtils.checkArgument(!BusinessType._3.getCode().equals(entity.getBusinessType()), "所选附件中含有非手工凭证业务,无法进行组合!");
            // Status _4 passes, and so does _5 when the attachment is already linked to this
            // voucher; anything else fails.
            ValidateUtils.checkArgument(!VolumeStatus._4.getCode().equals(entity.getSortingStatus())
                    && !(linkedIds.contains(entity.getId()) && VolumeStatus._5.getCode().equals(entity.getSortingStatus())), "所选附件中含有未在待整理中附件,无法进行组合!");
        });

        // The first attachment in request order is the template, with custody form type forced to
        // _2 and business type forced to _3; it is used only when creating a new archive.
        JSONObject jsonObject = new JSONObject(ToMapConverter.entity2map(attachments.get(0)));
        jsonObject.put(EntityMeta.BaseVoucher.CUSTODY_FORM_TYPE.code(), CustodyFormType._2.getCode());
        jsonObject.put(EntityMeta.BaseVoucher.BUSINESS_TYPE.code(), BusinessType._3.getCode());
        //生成档案
        AccountVoucherEntity accountVoucherEntity;
        if(voucherId != null) {
            AccountVoucher accountVoucher = accountVoucherRepository.getById(voucherId);
            ValidateUtils.checkNotNull(accountVoucher,"无此档案！");
            accountVoucherEntity = ToMapConverter.map2entity(accountVoucher.toOQSMap(), AccountVoucherEntity.class);
        } else {
            accountVoucherEntity = generateVirtualArchives(jsonObject, ArchivesType._4);
        }
        // Checked after both branches, so a null from generateVirtualArchives stops the call
        // before any relation is written.
        ValidateUtils.checkArgument(accountVoucherEntity == null, "无此档案！");
        //生成档案关联关系
        List<Tuple2<Long, Integer>> archiveIds = ids.stream().map(id -> Tuple.of(id, ArchivesTypeEnum.ATTACHMENT.getValue())).collect(Collectors.toList());
        // Unlike the invoice flow, which passes null, this passes custody form types _2 and _3 to
        // generateRelation.
        generateRelation(accountVoucherEntity, archiveIds,
                Arrays.asList(CustodyFormType._2.getCode(), CustodyFormType._3.getCode()));
        //更新附件关联状态
        updateSortingStatusByVoucherId(accountVoucherEntity.getId(), VolumeStatus._5);
    }

    /**
     * Looks up each id separately and fails on the first id with no record. The result keeps
     * request order, so attachments.get(0) is the first requested id; an empty ids list reaches
     * get(0) in combinationExecute and throws IndexOutOfBoundsException.
     */
    private List<AttachementEntity> checkAttachmentExist(List<Long> ids) {
        List<AttachementEntity> attachments = Lists.newArrayList();
        ids.forEach(id -> {
            Map<String, Object> attachmentMap = attachementRepository.findById(id);
            ValidateUtils.checkNotNull(attachmentMap, "未查询到该附件: " + id);
            attachments.add(ToMapConverter.map2entity(attachmentMap, AttachementEntity.class));
        });
        return attachments;
    }

    /**
     * Only the two fields declared here are injected; the inherited repositories are set up by
     * AbstractSortService.
     */
    public AttachmentSortFacadeImpl(AttachementRepository attachementRepository,
                                    RelationAppService relationAppService) {
        this.attachementRepository = attachementRepository;
        this.relationAppService = relationAppService;
    }
}
