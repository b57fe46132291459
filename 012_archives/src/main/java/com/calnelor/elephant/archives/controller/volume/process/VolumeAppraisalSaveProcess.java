/*
 * Saves an appraisal application's remark under its application ID through VolumeAppraisalFacade.
 * Only those two fields of the request are read, and success with a fixed true is reported
 * whenever the facade call returns.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import static com.calnelor.elephant.basecommon.process.response.CommonResponse.ok;

import com.calnelor.elephant.archives.client.dto.volume.VolumeAppraisalRequest;
import com.calnelor.elephant.archives.core.facade.application.volume.VolumeAppraisalFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class VolumeAppraisalSaveProcess extends AbstractProcess<VolumeAppraisalRequest, Boolean> {

    private final VolumeAppraisalFacade volumeAppraisalFacade;

    /**
     * No checks; a null applyId or remark goes straight to saveAppraisalApply.
     */
    @Override
    protected void check(VolumeAppraisalRequest request) throws ValidationException {

    }

    @Override
    protected CommonResponse<Boolean> process(VolumeAppraisalRequest request) throws RuntimeException {
        volumeAppraisalFacade.saveAppraisalApply(request.getApplyId(), request.getRemark());
        // Reaching this line means saveAppraisalApply did not throw.
        return ok("成功", true);
    }
}
