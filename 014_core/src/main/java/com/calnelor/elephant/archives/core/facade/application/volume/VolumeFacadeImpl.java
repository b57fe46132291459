/*
 * Exposes volume packing, unpacking and warehouse storage operations by delegating each call to
 * VolumeService and returning the outcome as a vavr Either. Try.of turns any exception thrown by
 * the service into a Left, and a normal return becomes a Right. Callers therefore inspect the
 * Either instead of catching exceptions.
 */
package com.calnelor.elephant.archives.core.facade.application.volume;

import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.facade.dto.volume.ConfirmRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.ConfirmResponse;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeBatchRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeOutbound;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageCommand;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageDto;
import com.calnelor.elephantarchives.dict.OutboundType;

import io.vavr.control.Either;
import io.vavr.control.Try;

import java.util.List;

import javax.validation.Valid;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * 案卷接口层 as {@link VolumeRequest}
 *
 */
@Service
@Validated
public class VolumeFacadeImpl implements VolumeFacade {

    /**
     * This is the only collaborator; each facade method maps onto one VolumeService call.
     */
    private final VolumeService volumeService;

    @Override
    public Either<Throwable, String> singleVolume(VolumeRequest request) {
        return Try.of(() -> volumeService.singleVolume(request)).toEither();
    }

    @Override
    public Either<Throwable, ConfirmResponse> batchVolumeConfirm(ConfirmRequest confirmRequest) {
        return Try.of(() -> volumeService.batchVolumeConfirm(confirmRequest)).toEither();
    }

    @Override
    public Either<Throwable, String> batchVolume(VolumeBatchRequest request) {
        return Try.of(() -> volumeService.batchVolume(request)).toEither();
    }

    @Override
    public Either<Throwable, String> unfoldVolume(List<Long> volumeIds) {
        return Try.of(() -> volumeService.unfoldVolume(volumeIds)).toEither();
    }

    @Override
    public Either<Throwable, Integer> insertVolumeToWarehouse(@Valid VolumeStorageCommand volumeStorageCommand) {
        return Try.of(() -> volumeService.insertVolumeToWarehouse(volumeStorageCommand)).toEither();
    }

    @Override
    public Either<Throwable, Integer> updateVolumeToWarehouse(VolumeStorageDto dto) {
        return Try.of(() -> volumeService.updateVolumeToWarehouse(dto)).toEither();
    }

    @Override
    public Either<Throwable, Integer> manualOutbound(VolumeOutbound volumeOutbound) {
        // Manual outbound passes the caller's reason along with the MANUAL type, whereas appraisal
        // outbound calls the overload without a reason.
        return Try.of(() -> volumeService.volumeOutOfWarehouse(volumeOutbound.getIds(), OutboundType.MANUAL,
            volumeOutbound.getOutboundReason())).toEither();
    }


    /**
     * Spring injects VolumeService through this single constructor.
     */
    public VolumeFacadeImpl(VolumeService volumeService) {
        this.volumeService = volumeService;
    }
}
