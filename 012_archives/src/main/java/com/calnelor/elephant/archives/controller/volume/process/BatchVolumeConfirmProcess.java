/*
 * Handles a batch volume confirmation by passing the whole request to VolumeService and turning
 * the ConfirmResponse it returns into a CommonResponse. Failure is read from the response's error
 * message rather than from an exception, so a non-blank message becomes a failed result and
 * anything else becomes success carrying the response.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import static com.calnelor.elephant.basecommon.process.response.CommonResponse.failed;
import static com.calnelor.elephant.basecommon.process.response.CommonResponse.ok;

import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.facade.dto.volume.ConfirmRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.ConfirmResponse;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class BatchVolumeConfirmProcess extends AbstractProcess<ConfirmRequest, ConfirmResponse> {

    private final VolumeService volumeService;

    /**
     * No checks are made here; the request reaches batchVolumeConfirm exactly as received.
     */
    @Override
    protected void check(ConfirmRequest request) throws ValidationException {

    }

    @Override
    protected CommonResponse<ConfirmResponse> process(ConfirmRequest request) throws RuntimeException {

        ConfirmResponse confirmResponse = volumeService.batchVolumeConfirm(request);
        // StringUtils.isNotBlank treats null, "" and whitespace such as "  " as blank, so those
        // yield ok with an empty message and the full ConfirmResponse; any other text becomes
        // failed with that text and no payload. confirmResponse is dereferenced directly, so a
        // null return from the service throws here.
        return StringUtils.isNotBlank(confirmResponse.getErrMsg()) ? failed(confirmResponse.getErrMsg()) : ok("", confirmResponse);

    }
}
