/*
 * Facade that passes a borrow application entity to BorrowService.receiveBorrowApply for
 * receiving, and returns that service's Either result unchanged.
 */
package com.calnelor.elephant.archives.core.facade.application.borrow;

import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;

import io.vavr.control.Either;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 借阅接单
 */
@Service
public class BorrowReceiveFacadeImpl implements BorrowReceiveFacade {

    private static final Logger log =
            LoggerFactory.getLogger(BorrowReceiveFacadeImpl.class);

    private final BorrowService borrowService;

    @Override
    public Either<String, Long> receiveBorrowApply(BorrowApplyEntity borrowApplyEntity) {
        // There is no try block, unlike the other borrow facades, so exceptions propagate instead
        // of being turned into a left value.
        return borrowService.receiveBorrowApply(borrowApplyEntity);
    }

    /**
     * BorrowService is supplied through this constructor.
     */
    public BorrowReceiveFacadeImpl(BorrowService borrowService) {
        this.borrowService = borrowService;
    }
}
