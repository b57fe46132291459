/*
 * Deletes appraisal applications by the IDs in the request through VolumeAppraisalFacade, after
 * bean validation of the request. The facade returns nothing, so the response is always success
 * with true and any failure can surface only as an exception from the facade.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import static com.calnelor.elephant.basecommon.process.response.CommonResponse.ok;

import com.calnelor.elephant.archives.client.dto.volume.VolumeAppraisalDeleteRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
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
public class VolumeAppraisalDeleteProcess extends AbstractProcess<VolumeAppraisalDeleteRequest, Boolean> {

    private final VolumeAppraisalFacade volumeAppraisalFacade;

    @Override
    protected void check(VolumeAppraisalDeleteRequest request) throws ValidationException {
        // Constraints come from annotations on VolumeAppraisalDeleteRequest; no field is checked
        // by hand.
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(VolumeAppraisalDeleteRequest request) throws RuntimeException {
        volumeAppraisalFacade.deleteAppraisalApply(request.getApplyIds());
        // Reached only if deleteAppraisalApply returned without throwing.
        return ok("成功", true);
    }
}
