/*
 * Implements the bill comparison operations by forwarding each call with its arguments unchanged
 * to one of two services and returning that service's result as is. Counting, page items, status
 * updates and base bill lookup go to the bill service, while running a comparison and reading
 * audit detail go to the audit service.
 */
package com.calnelor.elephant.image.core.facade.application.compare.bill;

import com.calnelor.elephant.image.core.business.application.compare.bill.domain.CompareBillAuditDetailVO;
import com.calnelor.elephant.image.core.business.application.compare.bill.service.CompareBillAuditService;
import com.calnelor.elephant.image.core.business.application.compare.bill.service.CompareBillService;
import com.calnelor.imagesaas.entity.CompareBaseBill;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class CompareBillFacadeImpl implements CompareBillFacade {

    /**
     * Serves counts, page items, status updates and base bill lookups.
     */
    private final CompareBillService billService;
    /**
     * Serves the comparison run and audit detail reads.
     */
    private final CompareBillAuditService compareBillAuditService;

    @Override
    public Integer countBillByParams(Long tenantId, Long userId, String entityCode, String billDataStatus) {
        return billService.countBillByParams(tenantId, userId, entityCode, billDataStatus);
    }

    @Override
    public List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode) {
        return billService.getUltPageBoItemList(tenantId, tenantCode, pageCode);
    }

    @Override
    public Integer updateBillDataStatus(List<Long> billDataIds, Integer billDataStatus,String backFlag) {
        // The interface names this parameter ids; both refer to the bill data ids whose status is
        // set.
        return billService.updateBillDataStatus(billDataIds, billDataStatus, backFlag);
    }

    @Override
    public Integer processBillCompare(Long tenantId, Long userId, String userName, String billCode) {
        // The comparison and its result value come entirely from the audit service.
        return compareBillAuditService.processBillCompare(tenantId, userId, userName, billCode);
    }

    @Override
    public CompareBillAuditDetailVO getCompareBillAuditDetail(Long tenantId, String billCode) {
        return compareBillAuditService.getCompareBillAuditDetail(tenantId, billCode);
    }

    @Override
    public CompareBaseBill selectBaseBillByCode(Long tenantId, String billCode) {
        return billService.selectBaseBillByCode(tenantId, billCode);
    }
}
