/*
 * Submits an appraisal application for approval. Once check has run bean validation, process
 * builds a VolumeAppraisalApplyEntity holding only the application ID and the approver list,
 * copying each examine user into a new ApprovalUser, and hands that entity to
 * VolumeAppraisalFacade. The BaseApprovalContract the facade returns becomes the response payload.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import static com.calnelor.elephant.basecommon.process.response.CommonResponse.ok;

import com.calnelor.elephant.archives.client.dto.volume.VolumeAppraisalApprovalRequest;
import com.calnelor.elephant.archives.core.business.entity.VolumeAppraisalApplyEntity;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.BaseApprovalContract;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.volume.VolumeAppraisalFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.stream.Collectors;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class VolumeAppraisalApprovalProcess
        extends AbstractProcess<VolumeAppraisalApprovalRequest, BaseApprovalContract> {

    private final VolumeAppraisalFacade volumeAppraisalFacade;

    @Override
    protected void check(VolumeAppraisalApprovalRequest request) throws ValidationException {
        // Validates the whole request through ValidateUtils; which fields are enforced depends on
        // the constraints declared on VolumeAppraisalApprovalRequest.
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<BaseApprovalContract> process(VolumeAppraisalApprovalRequest request) throws RuntimeException {
        // Only the ID and the approval process list are set, so every other field of the entity
        // keeps its default.
        VolumeAppraisalApplyEntity appraisalApplyEntity = new VolumeAppraisalApplyEntity();
        appraisalApplyEntity.setId(request.getApplyId());
        // The stream is sequential and Collectors.toList keeps encounter order, so approvers stay
        // in the order the request lists them; a null examineUsers list would throw here. Only
        // accountId and userName are copied onto each ApprovalUser.
        appraisalApplyEntity.setApprovalProcessInfos(request.getExamineUsers().stream().map(u -> {
            ApprovalUser approvalUser = new ApprovalUser();
            approvalUser.setAccountId(u.getAccountId());
            approvalUser.setUserName(u.getUserName());
            return approvalUser;
        }).collect(Collectors.toList()));
        // The facade's contract is returned unchanged under a fixed success message.
        return ok("成功", volumeAppraisalFacade.submitAppraisalApproval(appraisalApplyEntity));
    }
}
