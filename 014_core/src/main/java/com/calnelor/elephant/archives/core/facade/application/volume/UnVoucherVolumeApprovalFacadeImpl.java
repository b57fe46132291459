/*
 * Starts one external approval process per non-voucher volume, for either filing (volumes not yet
 * checked go into review) or back-filing (checked volumes are sent back). Both methods follow the
 * same path: cap the id list at 20, load the volumes that match in the required examine status,
 * and build a VolumeApproval for each one. Each volume's start contract is then submitted to the
 * tenant's approval service, and the returned flow number, business key and status are written
 * back onto the volume before an operate-log row is added. The contract from each successful
 * submission is collected and returned, and the current user's tenant id picks both the system
 * config and the approval service.
 */
package com.calnelor.elephant.archives.core.facade.application.volume;

import com.google.api.client.util.Lists;
import com.calnelor.elephant.archives.core.business.entity.VolumeApprovalEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeEntity;
import com.calnelor.elephant.archives.core.business.enums.ApprovalBusinessEnum;
import com.calnelor.elephant.archives.core.business.enums.VolumeOperateLogEnums;
import com.calnelor.elephant.archives.core.business.infrastructure.adapter.ApprovalFactory;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalStartContract;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.BaseApprovalContract;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.VolumeApproval;
import com.calnelor.elephant.archives.core.business.management.context.repository.ApprovalOperateLogRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeRepository;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.query.SystemFacade;
import com.calnelor.elephantarchives.dict.ArchiveTags;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.dict.VolumeStorageStatus;
import com.calnelor.elephantarchives.entity.ApprovalOperateLog;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 非凭证类档案审批
 */
@Service
public class UnVoucherVolumeApprovalFacadeImpl  implements UnVoucherVolumeApprovalFacade {

    private static final Logger log = LoggerFactory.getLogger(UnVoucherVolumeApprovalFacadeImpl.class);

    /**
     * Collaborators set once by the constructor: approvalFactory gives the approval service for a
     * tenant, volumeRepository reads and updates volumes, systemFacade provides tenant config, and
     * operateLogRepository stores the log rows.
     */
    private final ApprovalFactory approvalFactory;
    private final VolumeRepository volumeRepository;
    private final SystemFacade systemFacade;
    private final ApprovalOperateLogRepository operateLogRepository;

    /**
     * 提交归档审批
     */
    @OqsTransactional
    @Override
    public List<BaseApprovalContract> submitFilingApproval(VolumeApprovalEntity approvalEntity) {

        List<Long> volumeIds = approvalEntity.getVolumeIds();
        // A list of more than 20 ids fails here with the message, so 21 ids are rejected and 20
        // are accepted; a null list throws a NullPointerException on size().
        ValidateUtils.checkArgument(volumeIds.size() > 20, "发起归档审批的档案不能超过20条");

        // 查询未审核的非凭证类档案
        List<Map<String, Object>> volumes = volumeRepository.findUnVoucherVolumeByIds(volumeIds, ExamineStatus.UN_CHECK);
        // Only volumes still in UN_CHECK status come back, so ids that are already checked or in
        // review drop out silently; if none are left, the whole call fails.
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(volumes), "未查到有效非凭证类档案");

        List<BaseApprovalContract> progressContracts = Lists.newArrayList();

        for (Map<String, Object> item : volumes) {
            Volume volume = Volume.fromOQSMap(item);
            VolumeApproval volumeApproval = new VolumeApproval(ApprovalBusinessEnum.FILING_APPROVAL_PROCESS, approvalEntity, volume);
            VolumeEntity volumeEntity = volumeApproval.buildVolumeEntity();
            // The tenant system config shapes the start contract; if the contract is null, the
            // Optional below skips this volume entirely, so it is neither updated nor logged nor
            // returned.
            ApprovalStartContract startContract = volumeApproval.buildStartContract(volumeEntity,
                    systemFacade.findOneSysConfig(UserInfoHolder.get().getTenantId()));

            Optional.ofNullable(startContract)
                    .map(contract -> {
                        // Any submit exception is logged with the volume id and rethrown through
                        // throwMessage; if that call returned normally, the null below would empty
                        // the Optional and the volume would be skipped.
                        try {
                            return approvalFactory.createApprovalService(UserInfoHolder.get().getTenantId()).submitWithConfig(contract);
                        } catch (Exception e) {
                            log.error("归档申请审批 档案:{} 发起审批失败", volume.getId(), e);
                            ValidateUtils.throwMessage("发起Bpm审批失败:" + e.getMessage());
                        }
                        return null;
                    })
                    .ifPresent(result -> {

                        // A mock result means no real process was started, so the volume goes
                        // straight to CHECKED; a real process leaves it CHECKING until the
                        // approval completes.
                        if (result.isMock()) {
                            volumeEntity.setApprovalStatus(ExamineStatus.CHECKED.getCode());
                        }else {
                            volumeEntity.setApprovalStatus(ExamineStatus.CHECKING.getCode());
                        }

                        // Copies the directory id into the ext map under the
                        // "volumeArchiveDirectory.id" key, so it is saved with the other fields by
                        // updateVolume.
                        volumeEntity.getExt().put("volumeArchiveDirectory.id", volumeEntity.getDirectoryId());
                        volumeEntity.setApprovalFlowNo(result.getProcessInstanceId());
                        volumeEntity.setApprovalBusinessKey(result.getProcessBatchNo());
                        // The applicant id, name and time are filled in only when a current user
                        // exists; without one these fields are left as buildVolumeEntity set them.
                        Optional.ofNullable(UserInfoHolder.get()).ifPresent(user -> {
                            volumeEntity.setFilingApplyUserId(user.getId());
                            volumeEntity.setFilingApplyUserName(user.getUserName());
                            volumeEntity.setFilingApplyTime(LocalDateTime.now());
                        });

                        volumeRepository.updateVolume(volumeEntity);


                        ApprovalOperateLog operateLog = volumeApproval.buildOperatorLog();
                        // A volume whose reject flag equals the _1 code was rejected before, so
                        // this submission is logged as a resubmit instead of a first submit.
                        if (UniteYesNo._1.getCode().equals(volume.getApprovalRejectFlag())) {
                            operateLog.setApprovalStatus(VolumeOperateLogEnums.RESUBMIT_FILING_APPROVAL.getValue());
                        }else {
                            operateLog.setApprovalStatus(VolumeOperateLogEnums.SUBMIT_FILING_APPROVAL.getValue());
                        }

                        operateLogRepository.insertLog(operateLog);
                        // The list holds only volumes whose submission succeeded, in query order.
                        progressContracts.add(result);
                    });
        }

        return progressContracts;
    }

    /**
     * 提交退档审批
     */
    @OqsTransactional
    @Override
    public List<BaseApprovalContract> submitBackFilingApproval(VolumeApprovalEntity approvalEntity) {

        List<Long> volumeIds = approvalEntity.getVolumeIds();

        ValidateUtils.checkArgument(volumeIds.size() > 20, "发起退档审批的档案不能超过20条");

        // Back-filing starts only from CHECKED volumes, the reverse of the UN_CHECK filter used
        // for filing.
        List<Map<String, Object>> volumes = volumeRepository.findUnVoucherVolumeByIds(volumeIds, ExamineStatus.CHECKED);
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(volumes), "未查到有效非凭证类档案");

        List<BaseApprovalContract> progressContracts = Lists.newArrayList();

        for (Map<String, Object> item : volumes) {
            Volume volume = Volume.fromOQSMap(item);
            // Any volume already tagged BACK fails the whole call; StringUtils.contains returns
            // false for null tags, so an untagged volume passes.
            ValidateUtils.checkArgument(StringUtils.contains(volume.getTags(), ArchiveTags.BACK.getCode()), "不可重复发起退回审批");
            VolumeApproval volumeApproval = new VolumeApproval(ApprovalBusinessEnum.BACK_FILING_APPROVAL_PROCESS, approvalEntity, volume);
            VolumeEntity volumeEntity = volumeApproval.buildVolumeEntity();
            ApprovalStartContract startContract = volumeApproval.buildStartContract(volumeEntity,
                    systemFacade.findOneSysConfig(UserInfoHolder.get().getTenantId()));

            Optional.ofNullable(startContract)
                    .map(contract -> {
                        try {
                            return approvalFactory.createApprovalService(UserInfoHolder.get().getTenantId()).submitWithConfig(contract);
                        } catch (Exception e) {
                            log.error("归档申请审批 档案:{} 发起审批失败", volume.getId(), e);
                            ValidateUtils.throwMessage("发起Bpm审批失败:" + e.getMessage());
                        }
                        return null;
                    })
                    .ifPresent(result -> {
                        // A mock result returns the volume at once: status becomes _10 and the
                        // approval status goes back to UN_CHECK. A real process clears the
                        // approval status and adds the BACK tag, and that tag makes the check
                        // above refuse a second request.
                        if (result.isMock()) {
                            volumeEntity.setStatus(VolumeStorageStatus._10.getCode());
                            volumeEntity.setApprovalStatus(ExamineStatus.UN_CHECK.getCode());
                        }else {
                            volumeEntity.setApprovalStatus(null);
                            volumeEntity.setTags(CommonTools.addTag(ArchiveTags.BACK, volume.getTags()));
                        }

                        volumeEntity.setApprovalFlowNo(result.getProcessInstanceId());
                        volumeEntity.setApprovalBusinessKey(result.getProcessBatchNo());
                        volumeRepository.updateVolume(volumeEntity);

                        ApprovalOperateLog operateLog = volumeApproval.buildOperatorLog();
                        // The log row uses the back-approval variants, again split into resubmit
                        // and first submit by the reject flag.
                        if (UniteYesNo._1.getCode().equals(volume.getApprovalRejectFlag())) {
                            operateLog.setApprovalStatus(VolumeOperateLogEnums.RESUBMIT_FILING_BACK_APPROVAL.getValue());
                        }else {
                            operateLog.setApprovalStatus(VolumeOperateLogEnums.SUBMIT_FILING_BACK_APPROVAL.getValue());
                        }

                        operateLogRepository.insertLog(operateLog);

                        progressContracts.add(result);
                    });
        }

        return progressContracts;
    }


    public UnVoucherVolumeApprovalFacadeImpl(ApprovalFactory approvalFactory, VolumeRepository volumeRepository, SystemFacade systemFacade, ApprovalOperateLogRepository operateLogRepository) {
        this.approvalFactory = approvalFactory;
        this.volumeRepository = volumeRepository;
        this.systemFacade = systemFacade;
        this.operateLogRepository = operateLogRepository;
    }


}
