/*
 * Applies workflow callbacks to archive records for four approval flows: borrowing, filing, return
 * of filing and volume appraisal. A node action looks up the application or volume by business
 * key, and a final result or a pending-approver notice looks it up by process instance id. The
 * record comes back as a raw map and is converted to an entity. A fresh update object carrying
 * only the changed fields is then written. Shared static helpers set the approver chain, the
 * approval status and the operate log; the filing result also renders and stores a PDF trace
 * report, which an agreed return of filing later deletes. Business keys made by genUUID carry the
 * flow prefix, so fromWithBusinessKey can map a key back to its flow.
 */
package com.calnelor.elephant.archives.core.business.enums;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeAppraisalApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeEntity;
import com.calnelor.elephant.archives.core.business.infrastructure.config.AccessTokenConfiguration;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalResultContract;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalStatus;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.archives.core.business.management.context.repository.ApprovalOperateLogRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveFileRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ConfigArchivesTypeRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeAppraisalRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.ReportService;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.basecommon.file.paas.PaasFileUtils;
import com.calnelor.elephant.basecommon.help.IdUtil;
import com.calnelor.elephant.basecommon.help.JsonHelp;
import com.calnelor.elephant.basecommon.system.bireport.BiReportUtils;
import com.calnelor.elephant.basecommon.system.bireport.ReportDataEntity;
import com.calnelor.elephant.basecommon.system.bireport.ReportTypeEnum;
import com.calnelor.elephantarchives.dict.AppraisalType;
import com.calnelor.elephantarchives.dict.ArchiveTags;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.dict.TypePeriod;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.dict.VolumeStorageStatus;
import com.calnelor.elephantarchives.entity.ApprovalOperateLog;
import com.calnelor.elephantarchives.entity.ArchiveFile;
import com.calnelor.elephantarchives.entity.BorrowApplyInfo;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.elephantarchives.entity.VolumeAppraisalApply;
import com.calnelor.elephantarchives.entity.VolumeAppraisalRelation;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.token.domain.UserType;
import com.calnelor.ultraman.bpm.support.enums.BpmApprovalCode;

import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import okhttp3.ResponseBody;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each approval flow pairs a process code, a business-key prefix and a display name with its
 * hooks. afterSubmitted runs when a user acts on a node. receivePendingApprovalUser runs when the
 * workflow names the approver it waits on. receiveApprovalResult runs when the workflow reports
 * the final outcome. Collaborators are looked up from the Spring context at call
 * time, because enum constants are not injected.
 */
public enum ApprovalBusinessEnum {

    /**
     * Borrow applications are looked up only in CHECKING status, by business key for node actions
     * and by process instance id for results and pending-approver notices, so a callback for an
     * application that has left that status finds nothing.
     */
    BORROW_APPROVAL_PROCESS("archivesLendingApproval", "borrow-", "借阅审批") {
        @Override
        public void afterSubmitted(String businessKey, BpmApprovalCode approvalCode, String comment) {
            BorrowService borrowService = SpringContextUtils.getBean(BorrowService.class);
            Map<String, Object> borrowApplyMap = borrowService.getBorrowApplyByBusinessKey(businessKey, ExamineStatus.CHECKING);
            //业务标识未查到申请单,业务异常
            ValidateUtils.checkArgument(MapUtils.isEmpty(borrowApplyMap), "未查到业务标识为:" + businessKey + "的申请单");

            // The acting user is read from UserInfoHolder at call time; its account id drives the
            // next-approver choice, and its user name becomes the rejecter and the log operator.
            IAuthorizedUser authorizedUser = UserInfoHolder.get();

            BorrowApplyInfo borrowApply = BorrowApplyInfo.fromOQSMap(borrowApplyMap);
            String accountId = CommonTools.getString(authorizedUser.getAccountId());

            BorrowApplyEntity updateApply = new BorrowApplyEntity();
            // The update object starts empty; setApplyApprovalNodes copies the id from the loaded
            // application into it, which is why updateApply.getId() below already holds the right
            // key.
            setApplyApprovalNodes(updateApply, borrowApply, accountId);
            // Only a DISAGREE action records the rejecter's name; an AGREE leaves that field unset
            // on the update.
            if (BpmApprovalCode.DISAGREE.equals(approvalCode)) {
                updateApply.setApprovalRejecter(authorizedUser.getUserName());
            }
            borrowService.updateBorrowApplySelective(updateApply.getId(), updateApply);

            // Borrow logs carry a null type, whereas the two volume flows pass their own process
            // code.
            insertLog(EntityEnum.BORROW_APPLY_INFO, borrowApply.getId(), null, approvalCode, authorizedUser.getUserName(), comment);
        }

        @Override
        public void receiveApprovalResult(ApprovalResultContract result) {
            BorrowService borrowService = SpringContextUtils.getBean(BorrowService.class);
            Map<String, Object> borrowApplyMap = borrowService.getBorrowApplyByFlowNo(result.getProcessInstanceId(), ExamineStatus.CHECKING);
            //工作流编号未查到申请单,业务异常
            ValidateUtils.checkArgument(MapUtils.isEmpty(borrowApplyMap), "未查到工作流为:" + result.getProcessInstanceId() + "的申请单");

            BorrowApplyInfo borrowApply = BorrowApplyInfo.fromOQSMap(borrowApplyMap);

            // Only the id and the status fields filled by setApplyApprovalStatus are set, so the
            // update carries nothing else.
            BorrowApplyEntity updateApply = new BorrowApplyEntity();
            updateApply.setId(borrowApply.getId());

            // AGREE marks the application CHECKED; any other status marks it UN_CHECK with the
            // reject flag, the workflow comment as remark and the current time.
            setApplyApprovalStatus(updateApply, result.getApprovalStatus(), result.getComment());

            borrowService.updateBorrowApplySelective(borrowApply.getId(), updateApply);
        }

        @Override
        public void receivePendingApprovalUser(String processInstanceId, String accountId) {
            BorrowService borrowService = SpringContextUtils.getBean(BorrowService.class);
            Map<String, Object> borrowApplyMap = borrowService.getBorrowApplyByFlowNo(processInstanceId, ExamineStatus.CHECKING);
            ValidateUtils.checkArgument(MapUtils.isEmpty(borrowApplyMap), "未查到工作流为:" + processInstanceId + "的申请单");
            // The notice only replaces the pending approver id; the target id comes from the
            // application found for the process instance.
            BorrowApplyEntity updateApply = new BorrowApplyEntity();
            updateApply.setApprovalPendingUserId(accountId);
            borrowService.updateBorrowApplySelective(BorrowApplyInfo.fromOQSMap(borrowApplyMap).getId(), updateApply);
        }
    },
    FILING_APPROVAL_PROCESS("ArchivesDistribution", "filing-", "归档审批") {
        @Override
        public void afterSubmitted(String businessKey, BpmApprovalCode approvalCode, String comment) {
            VolumeRepository volumeRepository = SpringContextUtils.getBean(VolumeRepository.class);
            // Node actions match volumes by business key in CHECKING status, while the result
            // callback below matches by process instance id with no status argument.
            Map<String, Object> noVoucherVolumeMap = volumeRepository.findUnVoucherVolumeByBusinessKey(businessKey, ExamineStatus.CHECKING);
            //业务标识未查询到非凭证类档案审批信息,业务异常
            ValidateUtils.checkArgument(MapUtils.isEmpty(noVoucherVolumeMap), "未查询到业务标识为:" + businessKey + "非凭证类档案审批信息");

            IAuthorizedUser authorizedUser = UserInfoHolder.get();

            Volume volume = Volume.fromOQSMap(noVoucherVolumeMap);
            String accountId = CommonTools.getString(authorizedUser.getAccountId());

            VolumeEntity updateApply = new VolumeEntity();
            setApplyApprovalNodes(updateApply, volume, accountId);
            if (BpmApprovalCode.DISAGREE.equals(approvalCode)) {
                updateApply.setApprovalRejecter(authorizedUser.getUserName());
            }
            volumeRepository.updateVolume(updateApply);

            // Unlike borrow logs, this log is typed with the filing process code, so filing
            // entries can be told apart from return-of-filing entries on the same volume.
            insertLog(EntityEnum.VOLUME, volume.getId(), ApprovalBusinessEnum.FILING_APPROVAL_PROCESS.getCode(), approvalCode, authorizedUser.getUserName(), comment);
        }

        @Override
        public void receiveApprovalResult(ApprovalResultContract result) {
            VolumeRepository volumeRepository = SpringContextUtils.getBean(VolumeRepository.class);
            ConfigArchivesTypeRepository configArchivesTypeRepository = SpringContextUtils.getBean(ConfigArchivesTypeRepository.class);
            Map<String, Object> noVoucherVolumeMap = volumeRepository.findUnVoucherVolumeByFlowNo(result.getProcessInstanceId());
            //工作流编号未查询到非凭证类档案审批信息,业务异常
            ValidateUtils.checkArgument(MapUtils.isEmpty(noVoucherVolumeMap), "未查询到非凭证类档案审批信息:" + result.getProcessInstanceId());

            Volume volume = Volume.fromOQSMap(noVoucherVolumeMap);
            // The archive type id is read from the joined key volumeArchiveType.id of the raw map,
            // not from the converted Volume; without it an empty map is used and the type number
            // comes out blank.
            Long archiveTypeId = CommonTools.getLong(noVoucherVolumeMap.get("volumeArchiveType.id"));
            //获取档案分类主数据编号,在map中获取
            Map<String, Object> archivesType = null != archiveTypeId ? configArchivesTypeRepository.findOneArchiveByTypeId(archiveTypeId) : Maps.newHashMap();

            VolumeEntity updateApply = new VolumeEntity();
            updateApply.setId(volume.getId());

            setApplyApprovalStatus(updateApply, result.getApprovalStatus(), result.getComment());

            // filingFlag is true only for an AGREE result; the filing number, status change and
            // PDF report below all depend on it.
            boolean filingFlag = ApprovalStatus.AGREE.equals(result.getApprovalStatus());
            //生成归档编号
            String filingNo = "";
            if (filingFlag) {
                // The filing number is FL, then the archive type's type_no (blank when absent),
                // then the volume's increase number; type_no A1 with increase number 0007 gives
                // FLA10007, and no type number gives FL0007.
                filingNo = getFilingNo(null != archivesType ? CommonTools.getString(archivesType.get("type_no")) : "", volume.getIncreaseNo());
                updateApply.setFilingNo(filingNo);
                // The volume moves to storage status _12, with the filing time set to now.
                updateApply.setStatus(VolumeStorageStatus._12.getCode());
                updateApply.setFilingTime(DateUtil.nowLocalDateTime());
                // The file count rises by one only when a count is stored, for example 3 becomes
                // 4; a null count is left unset on the update.
                if (null != volume.getFileCount()) {
                    updateApply.setFileCount(volume.getFileCount() + 1L);
                }
                //移除倒档的标识
                updateApply.setTags(CommonTools.removeTag(ArchiveTags.BACK, volume.getTags()));
            }

            // The volume update is issued before any report work, so the approval outcome is
            // written whatever happens in the report steps that follow.
            volumeRepository.updateVolume(updateApply);
            ArchiveFileRepository archiveFileRepository = SpringContextUtils.getBean(ArchiveFileRepository.class);
            PaasFileUtils fileUtils = SpringContextUtils.getBean(PaasFileUtils.class);
            //生成pdf
            if (filingFlag) {
                List<Map<String, Object>> files = archiveFileRepository.queryArchiveFileList(volume.getId());
                // Logs are read in ascending update_time order, and each gets a type_name from
                // VolumeOperateLogEnums, or an empty string when its approval status matches no
                // value.
                List<Map<String, Object>> operateLogs = SpringContextUtils.getBean(ApprovalOperateLogRepository.class).findOperateLogs(EntityEnum.VOLUME, volume.getId(), null, "update_time", "asc");
                operateLogs.forEach(item -> {
                    String status = Optional.ofNullable(CommonTools.getString(item.get(EntityMeta.ApprovalOperateLog.APPROVAL_STATUS.code()))).orElse("");
                    Optional<VolumeOperateLogEnums> logEnums = VolumeOperateLogEnums.fromValue(status);
                    item.put("type_name", logEnums.isPresent() ? logEnums.get().getDescription() : "");
                });
                Map<String, String> data = Maps.newHashMap();
                Map<String, Object> volumeDetailMap = Maps.newHashMap();
                // The business type code in the raw map becomes a readable description under
                // business_type_name; an unknown or missing code yields an empty string.
                BusinessType businessType = BusinessType.fromCode(Optional.ofNullable(CommonTools.getString(noVoucherVolumeMap.get(EntityMeta.Volume.BUSINESS_TYPE.code()))).orElse(""));
                noVoucherVolumeMap.put("business_type_name", businessType == null ? "" : businessType.getDesc());
                // The report payload bundles the volume map, its archive files, the archive type
                // map and the labelled logs under the keys volume, files, configArchivesType and
                // logs.
                volumeDetailMap.put("volume", noVoucherVolumeMap);
                volumeDetailMap.put("files", files);
                TypePeriod typePeriod = null;
                archivesType.put("type_period_name", typePeriod == null ? "" : typePeriod.getDesc());
                volumeDetailMap.put("configArchivesType", archivesType);
                volumeDetailMap.put("logs", operateLogs);
                // The whole bundle travels as one JSON string under the data key of the report
                // request.
                data.put("data", JsonHelp.toString(volumeDetailMap));
                ReportDataEntity.ReportDataEntityBuilder builder = ReportDataEntity.builder().rerpotTypeEnum(ReportTypeEnum.PDF);
                ReportService reportService = SpringContextUtils.getBean(ReportService.class);
                // The report code is resolved per tenant for the PROCESS_001 style through
                // ReportService.
                builder.reportCode(reportService.getBiNoByType(StyleSmallTypeEnum.PROCESS_001, volume.getTenantId())).data(data);
                // Everything from the token fetch to the operate log sits in one try block: any
                // exception is logged with the process instance id and swallowed, so the callback
                // still completes when no PDF is produced.
                try {
                    // A token is fetched, and refreshed if needed, on each call and sent under the
                    // APPID token key to the BI report service.
                    String token = SpringContextUtils.getBean(AccessTokenConfiguration.class).getAndRefreshToken();
                    ResponseBody responseBody = SpringContextUtils.getBean(BiReportUtils.class).
                            getBiResponse(builder.build(), UserType.APPID.tokenKey(), token);
                    String fileExt = ".pdf";
                    // A random name with a leading slash is used for the upload; the returned
                    // storage key is kept on the file record and also turns into the public URL.
                    String fileName = "/" + IdUtil.fastSimpleUUID() + ".pdf";
                    String key = fileUtils.uploadFileByInputStream(fileName, responseBody.byteStream());
                    String fileUrl = fileUtils.getFileUrl(key);
                    ArchiveFileEntity fileEntity = new ArchiveFileEntity();
                    fileEntity.setEntityId(volume.getId());
                    fileEntity.setEntityType(ArchivesTypeEnum.VOLUME.getArchivesType().getCode());
                    fileEntity.setFileName(volume.getName() + "归档流程追溯表");
                    fileEntity.setFileExt(".pdf");
                    fileEntity.setFileKey(key);
                    fileEntity.setFileUrl(fileUrl);
                    fileEntity.setUploadTime(DateUtil.nowLocalDateTime());
                    // The user name 系统生成 marks this as the generated trace file; the
                    // return-of-filing result searches for exactly this value to delete it.
                    fileEntity.setUserName("系统生成");
                    // The Either only decides whether the success line is logged; a Left is
                    // neither logged nor thrown, and the operate log below is inserted either way.
                    Either<String, Long> createEither = archiveFileRepository.createArchiveFile(fileEntity);
                    if (createEither.isRight()) {
                        log.info("工作流:{} 生成追溯表:{} {} 成功", result.getProcessInstanceId(), fileName, fileUrl);
                    }
                    ApprovalOperateLogRepository operateLogRepository = SpringContextUtils.getBean(ApprovalOperateLogRepository.class);
                    // An AUTO_FILING entry with operator 系统 and the filing code as type records
                    // the automatic step; unlike insertLog, no remark or create time is set here.
                    ApprovalOperateLog operateLog = new ApprovalOperateLog();
                    operateLog.setResourceId(volume.getId());
                    operateLog.setResourceCode(EntityEnum.VOLUME.getValue());
                    operateLog.setOperator("系统");
                    operateLog.setType(FILING_APPROVAL_PROCESS.getCode());
                    operateLog.setApprovalStatus(VolumeOperateLogEnums.AUTO_FILING.getValue());
                    operateLogRepository.insertLog(operateLog);
                } catch (Exception e) {
                    log.error("工作流:{} 调用报表服务异常", result.getProcessInstanceId(), e);
                }
            }
            log.info("归档审批流回调 工作流:{} 接收审批回调成功", result.getProcessInstanceId());
        }

    },
    /**
     * Return of filing acts on volumes already CHECKED, the status an agreed filing result leaves
     * behind, and types its logs with its own process code.
     */
    BACK_FILING_APPROVAL_PROCESS("RejectionArchives", "back-", "退档审批") {
        @Override
        public void afterSubmitted(String businessKey, BpmApprovalCode approvalCode, String comment) {
            VolumeRepository volumeRepository = SpringContextUtils.getBean(VolumeRepository.class);
            Map<String, Object> noVoucherVolumeMap = volumeRepository.findUnVoucherVolumeByBusinessKey(businessKey, ExamineStatus.CHECKED);
            //业务标识未查询到非凭证类档案审批信息,业务异常
            ValidateUtils.checkArgument(MapUtils.isEmpty(noVoucherVolumeMap), "未查询到业务标识为:" + businessKey + "非凭证类档案审批信息");

            IAuthorizedUser authorizedUser = UserInfoHolder.get();

            Volume volume = Volume.fromOQSMap(noVoucherVolumeMap);
            String accountId = CommonTools.getString(authorizedUser.getAccountId());

            VolumeEntity updateApply = new VolumeEntity();
            setApplyApprovalNodes(updateApply, volume, accountId);
            if (BpmApprovalCode.AGREE.equals(approvalCode)) {
                updateApply.setApprovalRejecter(authorizedUser.getUserName());
            }
            volumeRepository.updateVolume(updateApply);

            insertLog(EntityEnum.VOLUME, volume.getId(), ApprovalBusinessEnum.BACK_FILING_APPROVAL_PROCESS.getCode(), approvalCode, authorizedUser.getUserName(), comment);
        }

        @Override
        public void receiveApprovalResult(ApprovalResultContract result) {
            VolumeRepository volumeRepository = SpringContextUtils.getBean(VolumeRepository.class);
            Map<String, Object> noVoucherVolumeMap = volumeRepository.findUnVoucherVolumeByFlowNo(result.getProcessInstanceId());
            //工作流编号未查询到非凭证类档案审批信息,业务异常
            ValidateUtils.checkArgument(MapUtils.isEmpty(noVoucherVolumeMap), "未查询到非凭证类档案审批信息:" + result.getProcessInstanceId());

            Volume volume = Volume.fromOQSMap(noVoucherVolumeMap);

            VolumeEntity updateApply = new VolumeEntity();
            updateApply.setId(volume.getId());
            // Agree reverts the filing: approval goes back to UN_CHECK, storage status to _10, the
            // BACK tag is added, and the reject flag, remark and time come from the result. Any
            // other outcome only removes the BACK tag and leaves the approval status as it was,
            // since setApplyApprovalStatus is not used here.
            boolean agreeFlag = ApprovalStatus.AGREE.equals(result.getApprovalStatus());
            if (agreeFlag) {
                updateApply.setApprovalStatus(ExamineStatus.UN_CHECK.getCode());
                updateApply.setStatus(VolumeStorageStatus._10.getCode());
                //需要添加倒档标识
                updateApply.setTags(CommonTools.addTag(ArchiveTags.BACK, volume.getTags()));
                updateApply.setApprovalRejectFlag(UniteYesNo._1.getCode());
                updateApply.setApprovalRejectRemark(result.getComment());
                updateApply.setApprovalRejectTime(DateUtil.nowLocalDateTime());
            } else {
                updateApply.setTags(CommonTools.removeTag(ArchiveTags.BACK, volume.getTags()));
            }
            volumeRepository.updateVolume(updateApply);
            ArchiveFileRepository archiveFileRepository = SpringContextUtils.getBean(ArchiveFileRepository.class);
            PaasFileUtils fileUtils = SpringContextUtils.getBean(PaasFileUtils.class);
            //添加倒档标识的同时，也要删除系统生成的追溯表
            if (agreeFlag) {
                // The file stored by the filing result under 系统生成 is looked up; when found, its
                // record is deleted and its stored object removed by key, and when none exists
                // nothing happens.
                ArchiveFile archiveFile = archiveFileRepository.findOneArchive(volume.getId(), "系统生成");
                Optional.ofNullable(archiveFile).ifPresent(item -> {
                    archiveFileRepository.delete(item.getId());
                    fileUtils.deleteFiles(new String[]{item.getFileKey()});
                    log.info("工作流:{} 退档审批回调 清除追溯表:{} {} {} 成功", result.getProcessInstanceId(), item.getId(), item.getFileName(), item.getFileUrl());
                });
            }
        }

    },
    /**
     * Unlike the other flows, a node action here returns quietly with an info log when no CHECKING
     * appraisal application matches the business key, instead of failing.
     */
    VOLUME_APPRAISAL("appraisal", "appraisal-", "档案鉴定") {
        @Override
        public void afterSubmitted(String businessKey, BpmApprovalCode approvalCode, String comment) {
            VolumeAppraisalRepository appraisalRepository = SpringContextUtils.getBean(VolumeAppraisalRepository.class);
            Map<String, Object> appraisalMap = appraisalRepository.findOneByBusinessKey(businessKey, ExamineStatus.CHECKING);
            if (MapUtils.isEmpty(appraisalMap)) {
                log.info("鉴定申请单 业务编号:{} 审批中状态不存在", businessKey);
                return;
            }

            IAuthorizedUser authorizedUser = UserInfoHolder.get();

            VolumeAppraisalApply appraisalApply = VolumeAppraisalApply.fromOQSMap(appraisalMap);
            String accountId = CommonTools.getString(authorizedUser.getAccountId());

            VolumeAppraisalApplyEntity updateApply = new VolumeAppraisalApplyEntity();
            setApplyApprovalNodes(updateApply, appraisalApply, accountId);
            if (BpmApprovalCode.DISAGREE.equals(approvalCode)) {
                updateApply.setApprovalRejecter(authorizedUser.getUserName());
            }
            appraisalRepository.updateByPrimaryKey(updateApply);

            // The log type is null here, as for borrow applications.
            insertLog(EntityEnum.VOLUME_APPRAISAL_APPLY, appraisalApply.getId(), null, approvalCode, authorizedUser.getUserName(), comment);
        }

        @Override
        public void receiveApprovalResult(ApprovalResultContract result) {
            VolumeAppraisalRepository appraisalRepository = SpringContextUtils.getBean(VolumeAppraisalRepository.class);
            // The result callback, in contrast, requires a CHECKING application for the process
            // instance and stops with an error message when the map is empty.
            Map<String, Object> appraisalApplyMap = appraisalRepository.findOneByApprovalFlowNo(result.getProcessInstanceId(), ExamineStatus.CHECKING);
            ValidateUtils.checkNotEmpty(appraisalApplyMap, "未查询到有效鉴定申请单:" + result.getProcessInstanceId());

            VolumeAppraisalApply appraisalApply = VolumeAppraisalApply.fromOQSMap(appraisalApplyMap);

            // setApplyApprovalStatus sets fields by property name, so it works on this
            // VolumeAppraisalApply as well as on the entity classes used by the other flows.
            VolumeAppraisalApply updateApply = new VolumeAppraisalApply();
            updateApply.setId(appraisalApply.getId());
            setApplyApprovalStatus(updateApply, result.getApprovalStatus(), result.getComment());
            // The finish time is set whatever the outcome, and the related volumes below are
            // updated only for an agree result.
            updateApply.setAppraisalFinishTime(DateUtil.nowLocalDateTime());
            appraisalRepository.updateByPrimaryKey(updateApply);
            if (!ApprovalStatus.AGREE.equals(result.getApprovalStatus())) {
                return;
            }

            VolumeRepository volumeRepository = SpringContextUtils.getBean(VolumeRepository.class);
            // Every volume linked to this appraisal is updated separately: a RENEW relation
            // extends custody, and any other type marks the volume destroyed.
            List<VolumeAppraisalRelation> appraisalRelations = appraisalRepository.findAppraisalRelation(Collections.singletonList(appraisalApply.getId()));
            appraisalRelations.forEach(item -> {
                VolumeEntity updateVolume = new VolumeEntity();
                updateVolume.setId(item.getVolumeId());
                //续保
                if (AppraisalType.RENEW.getCode().equals(item.getType())) {
                    // Renewal sets storage status _2 and adds renewYear years to both the current
                    // custody expiry and the custody year count; for example, a custody year of 30
                    // with renewYear 10 becomes 40.
                    updateVolume.setStatus(VolumeStorageStatus._2.getCode());
                    //续保以档案当前的保管到期时间和保管年限为基准
                    Map<String, Object> renewVolumeMap = volumeRepository.findVolumeInfoById(item.getVolumeId());
                    Volume renewVolume = MapUtils.isNotEmpty(renewVolumeMap) ? Volume.fromOQSMap(renewVolumeMap) : new Volume();
                    //增加固化保管到期时间
                    updateVolume.setCustodyExpire(DateUtil.asLocalDateTime(DateUtil.addYear(DateUtil.asDate(renewVolume.getCustodyExpire()), item.getRenewYear().intValue())));
                    updateVolume.setCustodyYear(CommonTools.getInt(renewVolume.getCustodyYear()) + item.getRenewYear());
                } else {
                    // For non-renewal types, the RUIN tag and the destroy time are set only when
                    // the volume is found; otherwise the update written below carries just the id.
                    Map<String, Object> volumeMap = volumeRepository.findVolumeInfoById(item.getVolumeId());
                    if (MapUtils.isNotEmpty(volumeMap)) {
                        Volume relatedVolume = Volume.fromOQSMap(volumeMap);
                        //需要添加销毁标识
                        updateVolume.setTags(CommonTools.addTag(ArchiveTags.RUIN, relatedVolume.getTags()));
                        updateVolume.setDestroyTime(DateUtil.nowLocalDateTime());
                    }
                }
                volumeRepository.updateVolume(updateVolume);
            });
        }
    };

    /**
     * The logger is shared by all constant bodies; they use it only inside methods, which run
     * after class initialization, so declaring it after the constants is allowed.
     */
    private static final Logger log = LoggerFactory.getLogger(ApprovalBusinessEnum.class);

    /**
     * Loads the approver chain stored as JSON in the source's approvalProcessInfo property, then
     * picks from it, using the acting account, the approver to store as pending. Properties are
     * read and written by name, so any application or volume type with these properties works. The
     * pending id is null when no next approver is returned. The chain is written back only when
     * the parsed list is non-empty, so an empty or missing chain leaves the stored value
     * untouched.
     */
    public static void setApplyApprovalNodes(Object updateApply, Object sourceApply, String accountId) {
        String approvalProcessInfo = CommonTools.getString(CommonTools.getProperty(sourceApply, "approvalProcessInfo"));
        List<ApprovalUser> approvalUsers = JsonUtils.parseArray(approvalProcessInfo, ApprovalUser.class);
        ApprovalUser nextApprovalUser = CommonTools.nextApprovalUser(approvalUsers, accountId);

        CommonTools.setUpdatedFromAuthorizedUser(updateApply);
        // Copying the id here is what makes callers' later updates hit the same record as the
        // loaded source.
        CommonTools.setProperty(updateApply, "id", CommonTools.getProperty(sourceApply, "id"));
        CommonTools.setProperty(updateApply, "approvalPendingUserId", Optional.ofNullable(nextApprovalUser).map(ApprovalUser::getAccountId).orElse(null));
        if (CollectionUtils.isNotEmpty(approvalUsers)) {
            CommonTools.setProperty(updateApply, "approvalProcessInfo", JsonUtils.toJsonString(approvalUsers));
        }
    }

    /**
     * Shared result mapping: only AGREE gives CHECKED. Every other status, including null, gives
     * UN_CHECK plus the reject flag, the comment as remark and the current time.
     */
    public static void setApplyApprovalStatus(Object updateApply, ApprovalStatus approvalStatus, String comment) {
        if (ApprovalStatus.AGREE.equals(approvalStatus)) {
            CommonTools.setProperty(updateApply, "approvalStatus", ExamineStatus.CHECKED.getCode());
        } else {
            CommonTools.setProperty(updateApply, "approvalStatus", ExamineStatus.UN_CHECK.getCode());
            CommonTools.setProperty(updateApply, "approvalRejectFlag", UniteYesNo._1.getCode());
            CommonTools.setProperty(updateApply, "approvalRejectRemark", comment);
            CommonTools.setProperty(updateApply, "approvalRejectTime", DateUtil.nowLocalDateTime());
        }
    }

    /**
     * Builds one operate log for a node action, with the user name as creator, operator and
     * updater and the comment as remark. The status is AUDIT_APPROVE only for AGREE; any other
     * code, including null, is logged as AUDIT_REJECT. type may be null.
     */
    public static void insertLog(EntityEnum resourceCode, Long resourceId, String type, BpmApprovalCode approvalCode, String username, String comment) {
        ApprovalOperateLog operateLog = new ApprovalOperateLog();
        operateLog.setCreateUserName(username);
        operateLog.setOperator(username);
        operateLog.setUpdateUserName(username);
        operateLog.setRemark(comment);
        operateLog.setType(type);
        operateLog.setApprovalStatus(BpmApprovalCode.AGREE.equals(approvalCode) ?
                VolumeOperateLogEnums.AUDIT_APPROVE.getValue() : VolumeOperateLogEnums.AUDIT_REJECT.getValue());
        operateLog.setResourceCode(resourceCode.getValue());
        operateLog.setResourceId(resourceId);
        operateLog.setCreateTime(DateUtil.nowLocalDateTime());

        SpringContextUtils.getBean(ApprovalOperateLogRepository.class).insertLog(operateLog);
    }


    private final String code;

    /**
     * fromWithBusinessKey relies on these prefixes, which today are all distinct and none starts
     * another, so at most one constant matches a key; a new prefix must keep that property.
     */
    private final String prefix;

    private final String name;

    ApprovalBusinessEnum(String code, String prefix, String name) {
        this.code = code;
        this.prefix = prefix;
        this.name = name;
    }

    /**
     * typeNo may be null or blank and then adds nothing; increaseNo is appended as is.
     */
    private static String getFilingNo(String typeNo, String increaseNo) {
        String key = "FL" + StringUtils.defaultIfBlank(typeNo, "");
        return key + increaseNo;
    }

    /**
     * Called when a user acts on a node of this flow; every constant implements it by updating the
     * approver chain and writing one operate log.
     */
    public abstract void afterSubmitted(String businessKey, BpmApprovalCode approvalCode, String comment);

    /**
     * Called with the final outcome; every constant finds its record by the process instance id
     * carried in the result.
     */
    public abstract void receiveApprovalResult(ApprovalResultContract result);

    /**
     * The BPM names the approver the flow now waits on: the application records it as its pending
     * approver. Only a borrow's pending approver is read (the pendingApproval reminder).
     */
    public void receivePendingApprovalUser(String processInstanceId, String accountId) {
    }

    /**
     * Produces a business key that starts with this flow's prefix, so fromWithBusinessKey can
     * later route callbacks for it back to the same constant.
     */
    public String genUUID() {
        return getPrefix() + IdUtil.fastSimpleUUID();
    }

    /**
     * Scans constants in declaration order and returns the first whose prefix starts the key, for
     * example back-1a2b maps to BACK_FILING_APPROVAL_PROCESS; a key matching no prefix returns
     * null.
     */
    public static ApprovalBusinessEnum fromWithBusinessKey(String businessKey) {
        Optional<ApprovalBusinessEnum> businessEnumOptional = Stream.of(ApprovalBusinessEnum.values()).filter(item -> businessKey.startsWith(item.getPrefix())).findFirst();
        return businessEnumOptional.orElse(null);
    }

    public String getCode() {
        return code;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }
}
