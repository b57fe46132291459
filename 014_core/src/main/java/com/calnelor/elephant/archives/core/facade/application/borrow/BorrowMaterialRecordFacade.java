package com.calnelor.elephant.archives.core.facade.application.borrow;

import com.calnelor.elephant.archives.core.business.entity.BorrowMaterialRecordEntity;

import io.vavr.control.Either;

/**
 * 材料领用接口
 */
public interface BorrowMaterialRecordFacade {

    /**
     * 材料借阅登记
     * @param borrowMaterialRecordEntity 材料领用实体
     * @return 领用结果
     */
    Either<String, Integer> lend(BorrowMaterialRecordEntity borrowMaterialRecordEntity);

    /**
     * 材料归还服务接口
     * @param borrowMaterialRecordEntity 材料领用实体
     * @return 归还结果
     */
    Either<String, Integer> giveBack(BorrowMaterialRecordEntity borrowMaterialRecordEntity);
}
