/*
 * Submits volumes for back-filing approval. VolumeMapper converts the request into the form
 * UnVoucherVolumeApprovalFacade takes, and the list of BaseApprovalContract entries the facade
 * returns becomes the payload. It mirrors VolumeApprovalSubmitFilingProcess, but checks the reason
 * instead of the directory and calls a different facade method.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import static com.calnelor.elephant.basecommon.process.response.CommonResponse.ok;

import com.calnelor.elephant.archives.client.dto.volume.VolumeApprovalRequest;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.BaseApprovalContract;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.volume.UnVoucherVolumeApprovalFacade;
import com.calnelor.elephant.archives.mapper.VolumeMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.List;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class VolumeApprovalSubmitBackFilingProcess
        extends AbstractProcess<VolumeApprovalRequest, List<BaseApprovalContract>> {

    /**
     * Converts the incoming request into the type the approval facade expects.
     */
    private final VolumeMapper volumeMapper;
    private final UnVoucherVolumeApprovalFacade unVoucherVolumeApprovalFacade;


    @Override
    protected void check(VolumeApprovalRequest request) throws ValidationException {
        // checkArgument is given whether the reason is blank, so null, "" and whitespace-only text
        // such as " " are all treated alike; the message says the back-filing reason must not be
        // empty.
        ValidateUtils.checkArgument(StringUtils.isBlank(request.getReason()), "退档原因不能为空");
    }

    @Override
    protected CommonResponse<List<BaseApprovalContract>> process(VolumeApprovalRequest request) throws RuntimeException {
        // The mapping runs first, so any request field the mapper does not carry over never
        // reaches the facade.
        final List<BaseApprovalContract> progressContracts =
                unVoucherVolumeApprovalFacade.submitBackFilingApproval(volumeMapper.map(request));
        // The contract list is returned as is under a fixed message saying the operation
        // succeeded.
        return ok("操作成功", progressContracts);
    }


}
