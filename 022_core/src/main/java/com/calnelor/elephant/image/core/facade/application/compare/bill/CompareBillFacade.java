/*
 * Declares the operations for bill comparison: counting and listing bill data, updating its
 * status, running a comparison request and reading audit detail or the base bill for a bill code.
 */
package com.calnelor.elephant.image.core.facade.application.compare.bill;

import com.calnelor.elephant.image.core.business.application.compare.bill.domain.CompareBillAuditDetailVO;
import com.calnelor.imagesaas.entity.CompareBaseBill;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.List;

public interface CompareBillFacade {

    /**
     * 数电勾兑数据数量
     * @param tenantId
     * @param userId
     * @param entityCode
     * @param billDataStatus
     * @return
     */
    Integer countBillByParams(Long tenantId, Long userId, String entityCode, String billDataStatus);

    /**
     * 获取数电勾兑列表数据
     * @param tenantId
     * @param tenantCode
     * @param pageCode
     * @return
     */
    List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode);

    /**
     * Sets one status value on every listed id and returns the service's count; backFlag is passed
     * through as given.
     */
    Integer updateBillDataStatus(List<Long> ids, Integer billDataStatus,String backFlag);

    /**
     * 数电勾兑请求处理
     * @param billCode
     * @return
     */
    Integer processBillCompare(Long tenantId, Long userId, String userName, String billCode);


    /**
     * Reads the audit detail for one bill code within a tenant.
     */
    CompareBillAuditDetailVO getCompareBillAuditDetail(Long tenantId, String billCode);

    /**
     * Looks up the base bill for a bill code within a tenant.
     */
    CompareBaseBill selectBaseBillByCode(Long tenantId,String billCode);

}
