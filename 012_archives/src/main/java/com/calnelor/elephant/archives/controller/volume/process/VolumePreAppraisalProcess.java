/*
 * Validates a pre-appraisal request for a batch of volumes and hands it to VolumeAppraisalFacade
 * as a VolumePreAppraisalEntity. check applies the field rules through ValidateUtils, including
 * resolving resultType to an AppraisalType. process rebuilds that enum from the same code and
 * copies applyId, volumeIds, renewYear and comment into the entity.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import com.calnelor.elephant.archives.client.dto.volume.VolumePreAppraisalRequest;
import com.calnelor.elephant.archives.core.business.entity.VolumePreAppraisalEntity;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.volume.VolumeAppraisalFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephantarchives.dict.AppraisalType;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class VolumePreAppraisalProcess extends AbstractProcess<VolumePreAppraisalRequest, Boolean> {

    private final VolumeAppraisalFacade volumeAppraisalFacade;

    @Override
    protected void check(VolumePreAppraisalRequest request) throws ValidationException {
        ValidateUtils.checkNotNull(request.getApplyId(), "申请单ID不能为空");
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(request.getVolumeIds()),"待鉴定档案不能为空");
        ValidateUtils.checkArgument(StringUtils.isNotBlank(request.getComment()) && request.getComment().length() > 200,
            "鉴定意见不能超过200个字符");
        // An unknown result code yields null here, which the next check rejects, so process can
        // rely on a valid type when it converts the code again.
        AppraisalType appraisalType = EnumUtil.fromCode(AppraisalType.class, request.getResultType());
        ValidateUtils.checkNotNull(appraisalType, "鉴定结果无效");
        // Only a RENEW result needs a renewal period; other appraisal types may leave renewYear
        // null.
        if(AppraisalType.RENEW.equals(appraisalType)){
            ValidateUtils.checkNotNull(request.getRenewYear(), "续存年限不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(VolumePreAppraisalRequest request) throws RuntimeException {
        volumeAppraisalFacade.preAppraisal(VolumePreAppraisalEntity.builder()
            .appraisalType(EnumUtil.fromCode(AppraisalType.class, request.getResultType()))
            .applyId(request.getApplyId())
            .volumeIds(request.getVolumeIds())
            .renewYear(request.getRenewYear())
            .comment(request.getComment())
            .build());
        // The facade's outcome is not inspected, so a failure surfaces only as an exception;
        // otherwise the response is always success with true.
        return CommonResponse.ok("成功", true);
    }
}
