package com.calnelor.elephant.image.core.facade.application.calculate.commit;

import com.calnelor.elephant.image.core.business.application.config.common.domain.BillCommitConfig;
import com.calnelor.elephant.image.core.facade.dto.commit.BillCommitDto;
import com.calnelor.elephant.image.core.facade.dto.commit.BillCommitResponseDto;
import com.calnelor.imagesaas.entity.BaseBill;

import io.vavr.Tuple2;

/**
 * Bill commit operations; each check returns a pair of pass flag and failure message, the message
 * empty when the check passes.
 */
public interface BillCommitFacade {

    /**
     * 提交单据
     *
     * @param billCommitDto
     * @return
     */
    BillCommitResponseDto commitBill(BillCommitDto billCommitDto);

    /**
     * Writes the given status onto the comparison bill's main-status field; does nothing when no
     * comparison bill exists for the code.
     */
    void updateCompareBill(Long tenantId, String billCode, Integer billDataStatus);

    /**
     * 校验提交条件
     *
     * @param commitDto
     * @param billCode
     * @param baseBill
     * @param commitConfig
     * @return
     */
    Tuple2<Boolean, String> checkCommitCond(BillCommitDto commitDto, String billCode, BaseBill baseBill, BillCommitConfig commitConfig);

    /**
     * 校验提交异常
     *
     * @param billCode
     * @param baseBill
     * @param commitConfig
     * @return
     */
    Tuple2<Boolean, String> checkCommitExce(String billCode, BaseBill baseBill, BillCommitConfig commitConfig);
}
