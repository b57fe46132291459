package com.calnelor.elephant.archives.core.facade.application.voucher;

import com.calnelor.elephant.archives.core.business.management.context.domain.entity.VoucherStatusAlter;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;

import java.util.List;

/**
 * Desc: voucher facade
 *
 */
public interface VoucherFacade {

    /**
     * submit
     * 提交
     * @param voucherStatusAlter voucherStatusAlter
     * @return Either
     */
    Either<Throwable, String> submit(VoucherStatusAlter voucherStatusAlter);

    /**
     * back
     * 退回
     * @param voucherStatusAlter voucherStatusAlter
     * @return Either
     */
    Either<Throwable, Long> back(VoucherStatusAlter voucherStatusAlter);

    /**
     * updateAccountVoucherSelective
     * 更新凭证
     * @param ids          ids
     * @param entity entity
     * @return Either
     */
    Either<Throwable, Integer> updateAccountVoucherSelective(List<Long> ids, AccountVoucher entity);

    /**
     * batchFilingElectron
     * 批量归档凭证
     * @param request query request
     * @param directoryId directory id
     * @return result
     */
    String batchFilingElectron(ConditionQueryRequest request, Long directoryId);
}
