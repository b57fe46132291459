/*
 * Declares the receipt of non-voucher volumes: a batch method that returns a summary message on
 * either side of an Either, and a per-volume method annotated OqsTransactional.
 */
package com.calnelor.elephant.archives.core.facade.application.receive;

import com.calnelor.elephant.archives.core.facade.dto.volume.UnVoucherVolumeDto;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import io.vavr.control.Either;

import java.util.List;

public interface ReceiveUnVoucherVolumeFacade {
    Either<String, String> receiveUnVoucherVolumes(List<UnVoucherVolumeDto> volumeDtos);

    @OqsTransactional
    void dealUnVoucherVolume(UnVoucherVolumeDto volumeData);
}
