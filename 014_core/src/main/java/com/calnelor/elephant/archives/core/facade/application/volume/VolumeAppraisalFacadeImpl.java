/*
 * Implements the annual appraisal facade: creating, editing and deleting appraisal applications,
 * attaching volumes to and detaching them from an application, recording pre-appraisal results,
 * and submitting an application for BPM approval. Most write methods first run a list of
 * validators against a payload with a fresh ValidatorContext. They then read the records the
 * validators loaded back out of that context under fixed keys such as "appraisalApply", "volumes"
 * and "relations", so those keys must match what the validators store. Attaching volumes moves
 * them out of the warehouse and detaching returns them, and the application's volume count is
 * adjusted each time. Tenant and user come from UserInfoHolder for the current call.
 */
package com.calnelor.elephant.archives.core.facade.application.volume;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.VolumeAppraisalApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumePreAppraisalEntity;
import com.calnelor.elephant.archives.core.business.enums.ApprovalBusinessEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.VolumeOperateLogEnums;
import com.calnelor.elephant.archives.core.business.infrastructure.CommonHelper;
import com.calnelor.elephant.archives.core.business.infrastructure.adapter.ApprovalFactory;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalStartContract;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.BaseApprovalContract;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.AppraisalRelation;
import com.calnelor.elephant.archives.core.business.management.context.repository.ApprovalOperateLogRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeAppraisalRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.business.management.context.validator.appraisal.AppraisalDeletePayload;
import com.calnelor.elephant.archives.core.business.management.context.validator.appraisal.AppraisalRelationPayload;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.EasyFactory;
import com.calnelor.elephant.archives.core.business.validation.EasyValidator;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.dict.OutboundType;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.ApprovalOperateLog;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.elephantarchives.entity.VolumeAppraisalApply;
import com.calnelor.elephantarchives.entity.VolumeAppraisalRelation;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 年度鉴定接口层 as {@link VolumeAppraisalFacade}
 *
 */
@Service
public class VolumeAppraisalFacadeImpl implements VolumeAppraisalFacade {

    private static final Logger log = LoggerFactory.getLogger(VolumeAppraisalFacadeImpl.class);

    private final VolumeAppraisalRepository volumeAppraisalRepository;

    private final VolumeRepository volumeRepository;

    private final ApprovalOperateLogRepository approvalOperateLogRepository;

    private final RedisService redisService;

    private final ApprovalFactory approvalFactory;

    private final VolumeService volumeService;

    /**
     * Validators shared by attach, detach and pre-appraisal; each of the three methods picks its
     * checks through the payload's checkFlag (CREATE_FLAG, DELETE_FLAG or PRE_FLAG).
     */
    private final List<Validator<AppraisalRelationPayload, ? extends ValidatorResult>> appraisalValidator;

    /**
     * Validators for deleting applications; the delete method reads the applications to remove
     * from the context key "appraisalApplies" that these validators fill.
     */
    private final List<Validator<AppraisalDeletePayload, ? extends ValidatorResult>> appraisalDeleteValidator;

    @Override
    public Map<String, Object> getAppraisalApply(Long id) {
        IAuthorizedUser user = UserInfoHolder.get();
        // The lookup is scoped to the current user's tenant, and the stored application comes back
        // as a raw map rather than an entity.
        return volumeAppraisalRepository.findOneByApplyId(id, user.getTenantId());
    }

    @Override
    public void saveAppraisalApply(Long id, String remark) {
        IAuthorizedUser user = UserInfoHolder.get();
        // A non-null id updates the remark of an existing application; a null id falls through to
        // orElseGet and creates a new application with a generated business number.
        VolumeAppraisalApply appraisalApply = Optional.ofNullable(id).map(appraisalId -> {
            Map<String, Object> volumeAppraisalMap =
                volumeAppraisalRepository.findOneByApplyId(appraisalId, user.getTenantId());
            ValidateUtils.checkArgument(MapUtils.isEmpty(volumeAppraisalMap), "申请单ID不正确");
            VolumeAppraisalApply oqsModel = new VolumeAppraisalApply();
            oqsModel.setId(appraisalId);
            oqsModel.setRemark(remark);
            // Only id and remark are set on the model, so updateByPrimaryKey receives a partial
            // model carrying just the new remark.
            volumeAppraisalRepository.updateByPrimaryKey(oqsModel);
            return oqsModel;
        }).orElseGet(() -> {
            // The prefix is "JD" plus today's date as yyyyMMdd (BASIC_ISO_DATE on a LocalDate).
            // The rest of the business number comes from a Redis counter keyed by that prefix, so
            // each day's prefix uses its own counter key.
            String prefix = "JD" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
            VolumeAppraisalApply oqsModel = new VolumeAppraisalApply();
            oqsModel.setBusinessNo(prefix + redisService.getIncrementNumDays(prefix, 5));
            // The year field is filled with the full current date-time from DateUtil, not just a
            // year value.
            oqsModel.setYear(DateUtil.nowLocalDateTime());
            oqsModel.setRemark(remark);
            CommonTools.setCreateFromAuthorizedUser(oqsModel);
            volumeAppraisalRepository.insertSelective(oqsModel);
            return oqsModel;
        });

        // On the update path the logged id is the caller's id; on the create path it is whatever
        // id insertSelective left on the model.
        log.info("保存鉴定申请ID:{} {} 用户: {}", appraisalApply.getId(), null == id ? "新增" : "修改", user.getId());
    }

    @Override
    public void deleteAppraisalApply(List<Long> id) {
        ValidatorContext context = new ValidatorContext();
        // Validation runs before anything is deleted, and its checks decide which applications end
        // up in the context.
        EasyValidator.doValidate(appraisalDeleteValidator, context, AppraisalDeletePayload.builder()
            .applyIds(id).build());
        List<VolumeAppraisalApply> appraisalApplies = context.get("appraisalApplies", List.class);
        // Deletion iterates the validated applications from the context, not the raw input ids,
        // removing each one by its own id.
        appraisalApplies.forEach(appraisalApply -> volumeAppraisalRepository.delete(appraisalApply.getId()));

        log.info("删除鉴定申请ID:{} 成功", id);
    }

    @OqsTransactional
    @Override
    public void saveAppraisalRelation(Long applyId, List<Long> volumeIds) {
        ValidatorContext context = new ValidatorContext();
        // CREATE_FLAG selects the attach checks; the validators load the application, the
        // requested volumes and the application's existing relations into the context.
        EasyValidator.doValidate(appraisalValidator, context, AppraisalRelationPayload.builder()
            .applyId(applyId).volumeIds(volumeIds).checkFlag(AppraisalRelationPayload.CREATE_FLAG).build());
        VolumeAppraisalApply appraisalApply = context.get("appraisalApply", VolumeAppraisalApply.class);
        List<Volume> volumes = context.get("volumes", List.class);
        List<VolumeAppraisalRelation> relations = context.get("relations", List.class);

        // AppraisalRelation combines the application, the validated volumes and the existing
        // relations; addVolumeSize supplies the new volume count.
        AppraisalRelation appraisalRelation = new AppraisalRelation(appraisalApply, volumes, relations);
        VolumeAppraisalApply oqsModel = new VolumeAppraisalApply();
        oqsModel.setId(appraisalApply.getId());
        oqsModel.setVolumeCount(CommonTools.getString(appraisalRelation.addVolumeSize()));
        // The count is written first, then the new relation rows are inserted, and finally the
        // volumes leave the warehouse. All three writes sit under @OqsTransactional.
        volumeAppraisalRepository.updateByPrimaryKey(oqsModel);

        // createRelation hands each new relation row to insertSelective. Outbound then uses the
        // caller's volumeIds with type APPRAISAL.
        appraisalRelation.createRelation(volumeAppraisalRepository::insertSelective);
        //鉴定批量出库
        volumeService.volumeOutOfWarehouse(volumeIds, OutboundType.APPRAISAL);
    }

    @OqsTransactional
    @Override
    public void deleteAppraisalRelation(Long applyId, List<Long> volumeIds) {
        ValidatorContext context = new ValidatorContext();
        EasyValidator.doValidate(appraisalValidator, context, AppraisalRelationPayload.builder()
            .applyId(applyId).volumeIds(volumeIds).checkFlag(AppraisalRelationPayload.DELETE_FLAG).build());
        VolumeAppraisalApply appraisalApply = context.get("appraisalApply", VolumeAppraisalApply.class);
        List<Volume> volumes = context.get("volumes", List.class);

        // The count drops by the size of the validated volume list, not of volumeIds. For example,
        // a stored count of "10" with 3 validated volumes is written back as "7".
        int volumeCount = CommonTools.getInt(appraisalApply.getVolumeCount()) - volumes.size();
        VolumeAppraisalApply oqsModel = new VolumeAppraisalApply();
        oqsModel.setId(appraisalApply.getId());
        oqsModel.setVolumeCount(CommonTools.getString(volumeCount));
        volumeAppraisalRepository.updateByPrimaryKey(oqsModel);

        // Relations are removed by applyId and volumeIds after the count update, and the same
        // volumes are then put back into the warehouse.
        volumeAppraisalRepository.deleteRelations(applyId, volumeIds);
        //档案案卷重新入库
        volumeService.volumeReStorageWarehouse(volumeIds);
    }

    @OqsTransactional
    @Override
    public void preAppraisal(VolumePreAppraisalEntity appraisalEntity) {
        ValidatorContext context = new ValidatorContext();
        // PRE_FLAG selects the pre-appraisal checks. The application, volumes and relations are
        // loaded into the context just as for attaching.
        EasyValidator.doValidate(appraisalValidator, context, AppraisalRelationPayload.builder()
            .applyId(appraisalEntity.getApplyId()).volumeIds(appraisalEntity.getVolumeIds()).checkFlag(AppraisalRelationPayload.PRE_FLAG)
            .build());
        VolumeAppraisalApply appraisalApply = context.get("appraisalApply", VolumeAppraisalApply.class);
        List<Volume> volumes = context.get("volumes", List.class);
        List<VolumeAppraisalRelation> appraisalRelations = context.get("relations", List.class);

        AppraisalRelation relations = new AppraisalRelation(appraisalApply, volumes, appraisalRelations);
        // handledRelationAppraisal applies the submitted pre-appraisal data to the matching
        // relations and persists each change through updateByPrimaryKey.
        relations.handledRelationAppraisal(appraisalEntity, volumeAppraisalRepository::updateByPrimaryKey);
    }

    @OqsTransactional
    @Override
    public BaseApprovalContract submitAppraisalApproval(VolumeAppraisalApplyEntity appraisalApplyEntity) {
        ValidatorContext context = new ValidatorContext();
        // These validators come from EasyFactory for the entity class and leave the stored
        // application in the context as a map under "appraisalApply".
        EasyValidator.doValidate(
            EasyFactory.getValidators(VolumeAppraisalApplyEntity.class),
            context, appraisalApplyEntity);

        //获取回调与bpm模板信息
        ApprovalBusinessEnum callbackEnum = ApprovalBusinessEnum.VOLUME_APPRAISAL;
        ApprovalStartContract contract = new ApprovalStartContract();
        contract.setProcessCode(callbackEnum.getCode());
        contract.setApprovedUsers(appraisalApplyEntity.getApprovalUsers());
        // The approvers are added to the entity's ext before the entity is flattened into the
        // extend map, so the process data also carries them.
        CommonHelper.addExaminerToExt(appraisalApplyEntity.getExt(), appraisalApplyEntity.getApprovalUsers());

        //流程数据 由原始数据 + custom 和 扩展字段 拼接
        Map<String, Object> appraisalApplyMap = context.get("appraisalApply", Map.class);
        VolumeAppraisalApply appraisalApply = VolumeAppraisalApply.fromOQSMap(appraisalApplyMap);
        // Process data is the entity's fields from toUltraManMap plus processCode, processKey (the
        // lower-cased enum name) and approvalId, stored under the "notVoucherFile" extend key.
        Map<String, Object> extendMap = Maps.newHashMap();
        extendMap.putAll(CommonTools.toUltraManMap(appraisalApplyEntity));
        extendMap.put("processCode", contract.getProcessCode());
        extendMap.put("processKey", callbackEnum.getName().toLowerCase());
        extendMap.put("approvalId", appraisalApplyEntity.getId());
        contract.putExtend("notVoucherFile", extendMap);

        try {
            // The approval service is resolved per tenant of the current user.
            BaseApprovalContract result = approvalFactory
                .createApprovalService(UserInfoHolder.get().getTenantId())
                .submitWithConfig(contract);
            // A mock result marks the application CHECKED at once; a real submission marks it
            // CHECKING. Either way the flow number and batch key are written back before the
            // update.
            if (result.isMock()) {
                //回写该流程审批状态 已完成
                appraisalApplyEntity.setApprovalStatus(ExamineStatus.CHECKED.getCode());
            } else {
                //回写该流程审批状态 正在审批中
                appraisalApplyEntity.setApprovalStatus(ExamineStatus.CHECKING.getCode());
            }
            //回写审批流程单号
            appraisalApplyEntity.setApprovalFlowNo(result.getProcessInstanceId());
            //回写审批流程批量id号
            appraisalApplyEntity.setApprovalBusinessKey(result.getProcessBatchNo());
            //回写数据库
            volumeAppraisalRepository.updateByPrimaryKey(appraisalApplyEntity);

            IAuthorizedUser user = UserInfoHolder.get();
            ApprovalOperateLog operateLog = new ApprovalOperateLog();
            CommonTools.setCreateFromAuthorizedUser(operateLog);
            operateLog.setOperator(user.getUserName());
            // The resubmit check reads the reject flag from the stored application, not from the
            // submitted entity. When the flag equals UniteYesNo._1, status and remark both come
            // from RESUBMIT_APPROVAL; otherwise both come from SUBMIT_APPROVAL.
            operateLog.setApprovalStatus(
                UniteYesNo._1.getCode().equals(appraisalApply.getApprovalRejectFlag()) ?
                    VolumeOperateLogEnums.RESUBMIT_APPROVAL.getValue() : VolumeOperateLogEnums.SUBMIT_APPROVAL.getValue());
            operateLog.setRemark(
                UniteYesNo._1.getCode().equals(appraisalApply.getApprovalRejectFlag()) ?
                    VolumeOperateLogEnums.RESUBMIT_APPROVAL.getDescription() : VolumeOperateLogEnums.SUBMIT_APPROVAL.getDescription());
            operateLog.setResourceCode(EntityEnum.VOLUME_APPRAISAL_APPLY.getValue());
            operateLog.setResourceId(appraisalApply.getId());
            approvalOperateLogRepository.insertLog(operateLog);
            return result;
        } catch (Exception e) {
            log.error("鉴定申请审批 档案:{} 发起审批失败", appraisalApplyEntity.getId(), e);
            ValidateUtils.throwMessage("发起Bpm审批失败:" + e.getMessage());
        }
        return null;
    }

    /**
     * This is the single constructor Spring uses for injection; each list receives every validator
     * bean matching its generic type.
     */
    public VolumeAppraisalFacadeImpl(
        VolumeAppraisalRepository volumeAppraisalRepository, VolumeRepository volumeRepository,
        ApprovalOperateLogRepository approvalOperateLogRepository, RedisService redisService,
        ApprovalFactory approvalFactory, VolumeService volumeService,
        List<Validator<AppraisalRelationPayload, ? extends ValidatorResult>> appraisalValidator,
        List<Validator<AppraisalDeletePayload, ? extends ValidatorResult>> appraisalDeleteValidator) {
        this.volumeAppraisalRepository = volumeAppraisalRepository;
        this.volumeRepository = volumeRepository;
        this.approvalOperateLogRepository = approvalOperateLogRepository;
        this.redisService = redisService;
        this.approvalFactory = approvalFactory;
        this.volumeService = volumeService;
        this.appraisalValidator = appraisalValidator;
        this.appraisalDeleteValidator = appraisalDeleteValidator;
    }
}
