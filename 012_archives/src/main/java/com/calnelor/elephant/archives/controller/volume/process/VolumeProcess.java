/*
 * Creates a single volume manually by forwarding the request to VolumeFacade.singleVolume and
 * mapping its Either result to a response. check is empty, so any validation of the request rests
 * with the facade.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import com.calnelor.elephant.archives.core.facade.application.volume.VolumeFacade;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeRequest;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 人工新增组盒
 */
@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class VolumeProcess extends AbstractProcess<VolumeRequest, Boolean> {

    private final VolumeFacade volumeFacade;

    @Override
    protected void check(VolumeRequest request) throws ValidationException {
    }

    @Override
    protected CommonResponse process(VolumeRequest volumeRequest) throws RuntimeException {
        Either<Throwable, String> either = volumeFacade.singleVolume(volumeRequest);
        // A Left gives a failed response with the throwable's message; a Right gives success with
        // data true and an empty message, and the returned string is dropped.
        return either.isLeft() ? CommonResponse.failed(either.getLeft().getMessage()) : CommonResponse.ok("", true);
    }
}
