/*
 * Thin facade over BorrowService for borrow grants. create passes its entity straight through and
 * lets any exception propagate. cancel catches any exception and returns its message on the left,
 * or 1 on the right once the service call returns.
 */
package com.calnelor.elephant.archives.core.facade.application.borrow;

import com.calnelor.elephant.archives.core.business.entity.BorrowCancelResourceEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowGrantResourceEntity;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;

import io.vavr.control.Either;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 借阅授权服务
 */
@Service
public class BorrowGrantFacadeImpl implements BorrowGrantFacade {

    private static final Logger log =
        LoggerFactory.getLogger(BorrowGrantFacadeImpl.class);

    private final BorrowService borrowService;

    @Override
    public void create(BorrowGrantResourceEntity borrowGrantResourceEntity) {
        // No try block here, so a failure in grantBorrowApply reaches the caller as an exception
        // rather than as an Either.
        borrowService.grantBorrowApply(borrowGrantResourceEntity);
    }

    @Override
    public Either<String, Integer> cancel(BorrowCancelResourceEntity borrowCancelResourceEntity) {

        try {
            borrowService.cancelBorrowApply(borrowCancelResourceEntity);
            // The right value is always 1 and does not depend on how many records the service
            // touched.
            return Either.right(1);
        } catch (Exception e) {
           return Either.left(e.getMessage());
        }
    }

    /**
     * Constructor injection is the only place the final service field gets its value.
     */
    public BorrowGrantFacadeImpl(BorrowService borrowService) {
        this.borrowService = borrowService;
    }
}
