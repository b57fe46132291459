/*
 * Unfolds volumes by passing the request's volume IDs to VolumeFacade and converting the Either it
 * returns into a CommonResponse. It uses the same Left-to-failed and Right-to-ok mapping as
 * BatchVolumeProcess, but hands the facade only the ID list instead of the whole request.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import static com.calnelor.elephant.basecommon.process.response.CommonResponse.failed;
import static com.calnelor.elephant.basecommon.process.response.CommonResponse.ok;

import com.calnelor.elephant.archives.core.facade.application.volume.VolumeFacade;
import com.calnelor.elephant.archives.core.facade.dto.volume.UnfoldVolumeRequest;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import javax.validation.ValidationException;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@RequiredArgsConstructor
public class UnfoldVolumeProcess extends AbstractProcess<UnfoldVolumeRequest, String> {

    private final VolumeFacade volumeFacade;

    /**
     * Nothing is checked; an absent or empty ID list is passed to unfoldVolume as is.
     */
    @Override
    protected void check(UnfoldVolumeRequest request) throws ValidationException {

    }

    @Override
    protected CommonResponse<String> process(UnfoldVolumeRequest unfoldVolumeRequest) throws RuntimeException {
        final Either<Throwable, String> either = volumeFacade.unfoldVolume(unfoldVolumeRequest.getVolumeIds());
        // A Left becomes failed with the Throwable's message, which may be null; a Right's String
        // becomes the ok payload.
        return either.isLeft() ? failed(either.getLeft().getMessage()) :
                ok(either.get());
    }




}
