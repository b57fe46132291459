/*
 * Facade for recording material lending and returns. Each method calls one BorrowService
 * registration method and turns its outcome into an Either. A normal return gives right(1), and
 * any exception gives left holding the exception's message.
 */
package com.calnelor.elephant.archives.core.facade.application.borrow;

import com.calnelor.elephant.archives.core.business.entity.BorrowMaterialRecordEntity;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;

import io.vavr.control.Either;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 材料借阅与归还登记
 */
@Service
public class BorrowMaterialRecordFacadeImpl implements BorrowMaterialRecordFacade {

    private static final Logger log =
        LoggerFactory.getLogger(BorrowMaterialRecordFacadeImpl.class);

    private final BorrowService borrowService;

    @Override
    public Either<String, Integer> lend(BorrowMaterialRecordEntity borrowMaterialRecordEntity) {

        try {
            // Lending and returning use separate service methods but accept the same entity type.
            borrowService.materialRegistration(borrowMaterialRecordEntity);
            return Either.right(1);
        } catch (Exception e) {
           // The exception message becomes the left value, and the stack trace is dropped, since
           // nothing here logs it.
           return Either.left(e.getMessage());
        }
    }

    @Override
    public Either<String, Integer> giveBack(BorrowMaterialRecordEntity borrowMaterialRecordEntity) {

        try {
            borrowService.materialBackRegistration(borrowMaterialRecordEntity);
            // As with lend, 1 is a fixed success marker, not a count taken from the service.
            return Either.right(1);
        } catch (Exception e) {
            return Either.left(e.getMessage());
        }

    }

    /**
     * The service arrives through the constructor, which is what lets the field be final.
     */
    public BorrowMaterialRecordFacadeImpl(BorrowService borrowService) {
        this.borrowService = borrowService;
    }
}
