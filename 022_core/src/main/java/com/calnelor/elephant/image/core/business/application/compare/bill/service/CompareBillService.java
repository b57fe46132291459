/*
 * Declares the compare-bill operations: counting and status updates, single-bill lookup, page item
 * lookup, and the two bill-code batch actions that either delete bills and push their tickets or
 * reset audits and push bills.
 */
package com.calnelor.elephant.image.core.business.application.compare.bill.service;

import com.calnelor.imagesaas.entity.CompareBaseBill;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.List;

public interface CompareBillService {
    Integer countBillByParams(Long tenantId, Long userId, String entityCode, String billDataStatus);

    List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String tenantCode, String pageCode);

    /**
     * backFlag is optional, and the return value is the total reported updated.
     */
    Integer updateBillDataStatus(List<Long> billDataIds, Integer billDataStatus, String backFlag);

    CompareBaseBill selectBaseBillByCode(Long tenantId, String billCode);

    boolean deleteMainBillAndPushCompareTicket(Long tenantId, List<String> billCodes);

    boolean resetAuditAndPushMainBill(Long tenantId, String tenantCode, List<String> billCodes, Long userId, String userName);
}
