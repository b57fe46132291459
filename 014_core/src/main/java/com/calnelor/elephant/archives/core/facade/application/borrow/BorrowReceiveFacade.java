package com.calnelor.elephant.archives.core.facade.application.borrow;

import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;

import io.vavr.control.Either;

/**
 * 借阅接单
 */
public interface BorrowReceiveFacade {

    /**
     * 借阅接单
     * @param borrowApplyEntity 借阅申请单信息保存或提交请求实体
     * @return 提交结果
     */
    Either<String, Long> receiveBorrowApply(BorrowApplyEntity borrowApplyEntity);
}
