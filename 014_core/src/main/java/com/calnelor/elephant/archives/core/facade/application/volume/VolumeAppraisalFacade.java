package com.calnelor.elephant.archives.core.facade.application.volume;

import com.calnelor.elephant.archives.core.business.entity.VolumeAppraisalApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumePreAppraisalEntity;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.BaseApprovalContract;

import java.util.List;
import java.util.Map;

/**
 * 档案鉴定申请
 */
public interface VolumeAppraisalFacade {

    /**
     * 获取鉴定申请
     */
    Map<String, Object> getAppraisalApply(Long volumeId);

    /**
     * 保存鉴定申请
     */
    void saveAppraisalApply(Long volumeId, String volumeAppraisalContent);

    /**
     * 删除鉴定申请
     */
    void deleteAppraisalApply(List<Long> ids);

    /**
     * 鉴定申请关联单据
     */
    void saveAppraisalRelation(Long appraisalId, List<Long> invoiceIds);

    /**
     * 鉴定申请删除关联单据
     */
    void deleteAppraisalRelation(Long appraisalId, List<Long> invoiceIds);

    /**
     * 预鉴定
     */
    void preAppraisal(VolumePreAppraisalEntity preAppraisalEntity);

    /**
     * 提交鉴定审批
     */
    BaseApprovalContract submitAppraisalApproval(VolumeAppraisalApplyEntity appraisalApplyEntity);
}
