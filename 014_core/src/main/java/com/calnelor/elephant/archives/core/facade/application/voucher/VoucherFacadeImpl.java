/*
 * Passes voucher actions through to the injected VoucherService, its only state, which Lombok's
 * all-args constructor supplies. Three methods turn the service's outcome into an Either, while
 * batch filing returns the service's string as is.
 */
package com.calnelor.elephant.archives.core.facade.application.voucher;

import com.calnelor.elephant.archives.core.business.management.context.domain.entity.VoucherStatusAlter;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;
import io.vavr.control.Try;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Desc: voucher facade impl
 *
 */
@AllArgsConstructor
public class VoucherFacadeImpl implements VoucherFacade {

    private final VoucherService voucherService;

    @Override
    public Either<Throwable, String> submit(VoucherStatusAlter voucherStatusAlter) {
        // Try.of catches any exception the service throws, and toEither turns it into a Left, so
        // callers inspect the result instead of catching.
        return Try.of(() -> voucherService.submit(voucherStatusAlter)).toEither();
    }

    @Override
    public Either<Throwable, Long> back(VoucherStatusAlter voucherStatusAlter) {
        return Try.of(() -> voucherService.back(voucherStatusAlter)).toEither();
    }

    @Override
    public Either<Throwable, Integer> updateAccountVoucherSelective(List<Long> ids, AccountVoucher entity) {
        // Calls the plural-named service method; its Integer becomes the Right value on success.
        return Try.of(() -> voucherService.updateAccountVouchersSelective(ids, entity)).toEither();
    }

    @Override
    public String batchFilingElectron(ConditionQueryRequest request, Long directoryId) {
        // There is no Try here, so an exception from the service reaches the caller directly.
        return voucherService.batchFilingElectron(request, directoryId);
    }
}
