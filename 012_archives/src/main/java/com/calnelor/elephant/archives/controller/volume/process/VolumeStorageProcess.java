/*
 * Puts volumes into a warehouse. check validates the request with ValidateUtils, then process
 * converts it with VolumeMapper.to and calls VolumeFacade.insertVolumeToWarehouse. The facade's
 * Either decides between a failed response carrying the error message and a success message.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import com.calnelor.elephant.archives.client.dto.volume.VolumeStorageRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.volume.VolumeFacade;
import com.calnelor.elephant.archives.mapper.VolumeMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class VolumeStorageProcess extends AbstractProcess<VolumeStorageRequest, Boolean> {

    private final VolumeMapper volumeMapper;

    private final VolumeFacade volumeFacade;

    @Override
    protected void check(VolumeStorageRequest request) throws ValidationException {
        // Runs before process, so a request that fails validation never reaches the mapper or the
        // facade.
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(VolumeStorageRequest request) throws RuntimeException {
        Either<Throwable, Integer> either = volumeFacade.insertVolumeToWarehouse(volumeMapper.to(request));
        // The integer in a Right is not returned; the response holds only the success text.
        return either.isLeft() ? CommonResponse.failed(either.getLeft().getMessage()) : CommonResponse.ok("入库成功");
    }
}
