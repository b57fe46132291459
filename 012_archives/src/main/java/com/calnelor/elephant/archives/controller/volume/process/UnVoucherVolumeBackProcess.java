/*
 * Sends the volume IDs from an UnVoucherVolumeRequest to UnVoucherVolumeFacade's back operation
 * and reports success with the message the facade returns. It shares its request type and facade
 * with UnVoucherVolumeSubmitProcess and differs only in the facade method it calls.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import static com.calnelor.elephant.basecommon.process.response.CommonResponse.ok;

import com.calnelor.elephant.archives.client.dto.volume.UnVoucherVolumeRequest;
import com.calnelor.elephant.archives.core.facade.application.volume.UnVoucherVolumeFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class UnVoucherVolumeBackProcess extends AbstractProcess<UnVoucherVolumeRequest, Boolean> {

   private final UnVoucherVolumeFacade unVoucherVolumeFacade;

    /**
     * No validation; the ID list reaches the facade as received, whether null or empty.
     */
    @Override
    protected void check(UnVoucherVolumeRequest request) throws ValidationException {

    }

    @Override
    protected CommonResponse process(UnVoucherVolumeRequest unVoucherVolumeRequest) throws RuntimeException {
        final String message = unVoucherVolumeFacade.unVoucherVolumeBack(unVoucherVolumeRequest.getVolumeIds());
        // The payload is always true and only the facade's message varies, so a failure can show
        // only in that message text or as an exception thrown by the facade.
        return ok(message, true);
    }
}
