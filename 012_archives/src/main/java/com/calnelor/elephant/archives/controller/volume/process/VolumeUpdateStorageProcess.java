/*
 * Updates the warehouse placement of volumes. The request is validated the same way as on the
 * storage path, converted with VolumeMapper.map and passed straight to
 * VolumeService.updateVolumeToWarehouse.
 */
package com.calnelor.elephant.archives.controller.volume.process;

import com.calnelor.elephant.archives.client.dto.volume.VolumeStorageRequest;
import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.mapper.VolumeMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class VolumeUpdateStorageProcess extends AbstractProcess<VolumeStorageRequest, Boolean> {

    private final VolumeMapper volumeMapper;

    private final VolumeService volumeService;

    @Override
    protected void check(VolumeStorageRequest request) throws ValidationException {
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(VolumeStorageRequest request) throws RuntimeException {
        // There is no Either to inspect here as on the insert path; an exception from the service
        // leaves process instead of becoming a failed response.
        volumeService.updateVolumeToWarehouse(volumeMapper.map(request));
        // Reached only when the update returns normally, giving data true with an empty message.
        return CommonResponse.ok("", true);
    }
}
