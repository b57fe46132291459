/*
 * Adds volumes to an appraisal application: the application ID and volume ID list are checked,
 * then passed together to VolumeAppraisalFacade.saveAppraisalRelation. It uses the same request
 * type and checks as VolumeAppraisalRelationDeleteProcess and differs only in the facade call.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import static com.calnelor.elephant.basecommon.process.response.CommonResponse.ok;

import com.calnelor.elephant.archives.client.dto.volume.VolumeAppraisalRelationRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.volume.VolumeAppraisalFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class VolumeAppraisalRelationSaveProcess extends AbstractProcess<VolumeAppraisalRelationRequest, Boolean> {

    private final VolumeAppraisalFacade volumeAppraisalFacade;

    @Override
    protected void check(VolumeAppraisalRelationRequest request) throws ValidationException {
        // The message says the application ID must not be empty.
        ValidateUtils.checkNotNull(request.getApplyId(), "申请单ID不能为空");
        // checkArgument receives the result of CollectionUtils.isEmpty, which is true both for a
        // null list and for a list with zero elements; the message says the volumes to appraise
        // must not be empty.
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(request.getVolumeIds()), "待鉴定档案不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(VolumeAppraisalRelationRequest request) throws RuntimeException {
        volumeAppraisalFacade.saveAppraisalRelation(request.getApplyId(), request.getVolumeIds());
        // The payload is a fixed true, since the facade returns nothing to inspect.
        return ok("成功", true);
    }
}
