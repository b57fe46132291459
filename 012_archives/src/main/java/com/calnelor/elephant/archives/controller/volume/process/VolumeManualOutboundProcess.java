/*
 * Handles a manual outbound request for a volume by passing the request unchanged to
 * VolumeFacade.manualOutbound and turning its Either result into a CommonResponse. No request
 * checks run before the facade call, so any validation rests with the facade.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import com.calnelor.elephant.archives.core.facade.application.volume.VolumeFacade;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeOutbound;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 组盒手动出库
 */
@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class VolumeManualOutboundProcess extends AbstractProcess<VolumeOutbound, Boolean> {

    private final VolumeFacade volumeFacade;

    @Override
    protected void check(VolumeOutbound request) throws ValidationException {
    }

    @Override
    protected CommonResponse process(VolumeOutbound volumeRequest) throws RuntimeException {
        Either<Throwable, Integer> either = volumeFacade.manualOutbound(volumeRequest);
        // A Left becomes a failed response carrying the throwable's message; a Right gives a fixed
        // success message, and the returned integer is not passed on.
        return either.isLeft() ? CommonResponse.failed(either.getLeft().getMessage()) : CommonResponse.ok("出库成功");
    }
}
