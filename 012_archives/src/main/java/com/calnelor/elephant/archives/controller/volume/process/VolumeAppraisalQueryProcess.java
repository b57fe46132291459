/*
 * Looks up one appraisal application by ID through VolumeAppraisalFacade and returns the resulting
 * raw Map as the payload. The ID is the only input read from the request and is checked before the
 * lookup.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import static com.calnelor.elephant.basecommon.process.response.CommonResponse.ok;

import com.calnelor.elephant.archives.client.dto.IdRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.volume.VolumeAppraisalFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.Map;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class VolumeAppraisalQueryProcess extends AbstractProcess<IdRequest, Map> {

    private final VolumeAppraisalFacade volumeAppraisalFacade;

    @Override
    protected void check(IdRequest request) throws ValidationException {
        // The ID goes to checkNotNull with a message saying the application number must not be
        // empty; no other field is examined.
        ValidateUtils.checkNotNull(request.getId(), "申请单编号不能为空");
    }

    @Override
    protected CommonResponse<Map> process(IdRequest request) throws RuntimeException {
        // The Map is returned exactly as the facade built it, under a fixed success message.
        return ok("成功", volumeAppraisalFacade.getAppraisalApply(request.getId()));
    }
}
