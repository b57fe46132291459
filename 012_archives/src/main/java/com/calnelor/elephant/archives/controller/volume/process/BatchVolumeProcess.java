/*
 * Starts a batch volume operation through VolumeFacade and maps the vavr Either it returns onto a
 * CommonResponse. A Left carries the Throwable describing a failure and a Right carries the String
 * result, so errors arrive as values instead of being thrown out of process.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import static com.calnelor.elephant.basecommon.process.response.CommonResponse.failed;
import static com.calnelor.elephant.basecommon.process.response.CommonResponse.ok;

import com.calnelor.elephant.archives.core.facade.application.volume.VolumeFacade;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeBatchRequest;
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
public class BatchVolumeProcess extends AbstractProcess<VolumeBatchRequest, String> {

    private final VolumeFacade volumeFacade;

    /**
     * Empty: nothing in the request is checked before batchVolume is called.
     */
    @Override
    protected void check(VolumeBatchRequest request) throws ValidationException {
    }

    @Override
    protected CommonResponse<String> process(VolumeBatchRequest request) throws RuntimeException {
        final Either<Throwable, String> either = volumeFacade.batchVolume(request);
        // Only the Throwable's message is kept on the Left branch, so a failure whose message is
        // null produces failed with null text; on the Right branch the String goes into the
        // single-argument ok.
        return either.isLeft() ? failed(either.getLeft().getMessage()) :
                ok(either.get());
    }
}
