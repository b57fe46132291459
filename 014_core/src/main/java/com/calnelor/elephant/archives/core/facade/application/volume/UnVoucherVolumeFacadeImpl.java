/*
 * Implements the non-voucher volume operations by passing each call unchanged to
 * UnVoucherVolumeService and returning its string. No validation, logging or transaction handling
 * happens here, so the service receives the id list exactly as it was passed.
 */
package com.calnelor.elephant.archives.core.facade.application.volume;

import com.calnelor.elephant.archives.core.business.management.context.service.UnVoucherVolumeService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 非凭证类档案操作
 */
@Service
public class UnVoucherVolumeFacadeImpl  implements UnVoucherVolumeFacade {

    private static final Logger log = LoggerFactory.getLogger(UnVoucherVolumeFacadeImpl.class);

    private final UnVoucherVolumeService unVoucherVolumeService;

    @Override
    public String unVoucherVolumeSubmit(List<Long> ids) {
        return unVoucherVolumeService.unVoucherVolumeSubmit(ids);
    }

    @Override
    public String unVoucherVolumeBack(List<Long> ids) {
        return unVoucherVolumeService.unVoucherVolumeBack(ids);
    }

    /**
     * Takes the single service by constructor injection; the field is final, so it is set only
     * here.
     */
    public UnVoucherVolumeFacadeImpl(UnVoucherVolumeService unVoucherVolumeService) {
        this.unVoucherVolumeService = unVoucherVolumeService;
    }
}
