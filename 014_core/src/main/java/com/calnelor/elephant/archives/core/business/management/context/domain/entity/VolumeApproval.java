/*
 * Wraps one volume, its approval request and the kind of approval business, and derives from them
 * what starting an approval needs: a VolumeEntity marked as under review, the
 * ApprovalStartContract for the process engine, and an ApprovalOperateLog recording who asked and
 * why. buildStartContract takes a VolumeEntity as a parameter and writes approvers into its ext,
 * so the entity from buildVolumeEntity can be built first and then passed in. A static
 * buildOperatorLog logs other volume operations without needing an instance.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.entity.VolumeApprovalEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeEntity;
import com.calnelor.elephant.archives.core.business.enums.ApprovalBusinessEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.enums.VolumeOperateLogEnums;
import com.calnelor.elephant.archives.core.business.infrastructure.CommonHelper;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalStartContract;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.entity.ApprovalOperateLog;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VolumeApproval {
    private ApprovalBusinessEnum approvalBusinessEnum;
    private VolumeApprovalEntity approvalEntity;
    private Volume volume;
    private Converter converter;

    public VolumeApproval(ApprovalBusinessEnum approvalBusinessEnum, VolumeApprovalEntity approvalEntity, Volume volume) {
        this.approvalBusinessEnum = approvalBusinessEnum;
        this.approvalEntity = approvalEntity;
        this.volume = volume;
        // The Converter is fetched from the Spring context rather than passed in, so instances can
        // only be created while that context is running.
        this.converter = SpringContextUtils.getBean(Converter.class);
    }


    public VolumeEntity buildVolumeEntity() {
        VolumeEntity volumeEntity = converter.to(volume);
        volumeEntity.setApprovalProcessInfos(approvalEntity.getApprovalUsers());
        volumeEntity.setApprovalStatus(ExamineStatus.CHECKING.getCode());
        // A null directoryId leaves whatever directory the converter copied from the volume; only
        // a non-null value from the request overrides it.
        if (null != approvalEntity.getDirectoryId()) {
            volumeEntity.setDirectoryId(approvalEntity.getDirectoryId());
        }
        return volumeEntity;
    }

    public ApprovalStartContract buildStartContract(VolumeEntity volumeEntity, SystemConfig systemConfig) {
        ApprovalStartContract startContract = new ApprovalStartContract();
        // The process code is looked up in SystemConfig by the approval enum's constant name in
        // lower case, so each business kind maps to its own configured process.
        startContract.setProcessCode(systemConfig.getBpmProcessCode(approvalBusinessEnum.name().toLowerCase()));
        startContract.setApprovedUsers(approvalEntity.getApprovalUsers());
        // Adds the approvers to the entity's ext map before the entity is copied into the extend
        // map below.
        CommonHelper.addExaminerToExt(volumeEntity.getExt(), approvalEntity.getApprovalUsers());
        // The configured process code must also be a code of ApprovalBusinessEnum, because the
        // enum found here supplies the lower-cased processKey.
        ApprovalBusinessEnum callbackEnum = EnumUtil.fromCode(ApprovalBusinessEnum.class, startContract.getProcessCode());
        Map<String, Object> extendMap = Maps.newHashMap();
        extendMap.putAll(CommonTools.toUltraManMap(volumeEntity));
        extendMap.put("processCode", startContract.getProcessCode());
        extendMap.put("processKey", callbackEnum.getName().toLowerCase());
        extendMap.put("approvalId", volumeEntity.getId());
        // All fields of the volume entity, plus the process code, the process key and the entity
        // id as approvalId, go to the engine as one map under the key notVoucherFile.
        startContract.putExtend("notVoucherFile", extendMap);
        return startContract;
    }

    public ApprovalOperateLog buildOperatorLog() {
        // The operator name comes from the current user in UserInfoHolder; unlike the static
        // variant, a blank name is stored as it is.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ApprovalOperateLog operateLogEntity = new ApprovalOperateLog();
        CommonTools.setCreateFromAuthorizedUser(operateLogEntity);
        operateLogEntity.setResourceId(volume.getId());
        operateLogEntity.setResourceCode(EntityEnum.VOLUME.getValue());
        operateLogEntity.setRemark(approvalEntity.getReason());
        operateLogEntity.setOperator(authorizedUser.getUserName());
        operateLogEntity.setType(approvalBusinessEnum.getCode());
        return operateLogEntity;
    }

    /**
     * Builds a log for a volume operation not tied to an approval request; a blank user name is
     * replaced by a fixed system label, and the enum value fills both type and approvalStatus.
     */
    public static ApprovalOperateLog buildOperatorLog(Volume volume, VolumeOperateLogEnums logEnums) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ApprovalOperateLog operateLogEntity = new ApprovalOperateLog();
        CommonTools.setCreateFromAuthorizedUser(operateLogEntity);
        operateLogEntity.setResourceId(volume.getId());
        operateLogEntity.setResourceCode(EntityEnum.VOLUME.getValue());
        if (StringUtils.isBlank(authorizedUser.getUserName())) {
            operateLogEntity.setOperator("系统操作");
        } else {
            operateLogEntity.setOperator(authorizedUser.getUserName());
        }
        operateLogEntity.setType(logEnums.getValue());
        operateLogEntity.setApprovalStatus(logEnums.getValue());
        return operateLogEntity;
    }

    public Volume getVolume() {
        return volume;
    }
}
