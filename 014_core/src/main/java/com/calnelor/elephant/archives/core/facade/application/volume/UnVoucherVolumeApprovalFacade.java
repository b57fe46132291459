package com.calnelor.elephant.archives.core.facade.application.volume;

import com.calnelor.elephant.archives.core.business.entity.VolumeApprovalEntity;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.BaseApprovalContract;

import java.util.List;

/**
 * 非凭证类档案审批
 */
public interface UnVoucherVolumeApprovalFacade {

    /**
     * 提交归档审批
     */
    List<BaseApprovalContract> submitFilingApproval(VolumeApprovalEntity approvalEntity);

    /**
     * 提交退档审批
     */
    List<BaseApprovalContract> submitBackFilingApproval(VolumeApprovalEntity approvalEntity);
}
