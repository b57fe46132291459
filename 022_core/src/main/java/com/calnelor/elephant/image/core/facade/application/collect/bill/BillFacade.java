/*
 * Declares the bill operations offered to callers, nearly all keyed by tenant ID plus a bill code.
 * An entity code selects the entity type for some of them. They cover counting, reading, updating
 * and deleting bills, and attaching or detaching ticket IDs through the hook and unhook methods,
 * which return lists of IDs.
 */
package com.calnelor.elephant.image.core.facade.application.collect.bill;

import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public interface BillFacade {

    Integer countBillByParams(Long tenantId, Long btcId, String billCode, String entityCode);

    List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String billCode, String entityCode);

    BaseBill selectBaseBillByCode(Long tenantId, String billCode, String entityCode);

    Integer updateBillByParam(Long tenantId, Map<String, Object> param, String entityCode);

    Integer deleteBaseBillById(Long tenantId, String billCode);

    BaseBill selectMatchBillByCode(Long tenantId, String billCode);

    List<Long> hook(Long tenantId, String billCode, List<Long> ticketIds);

    /**
     * Unlike the overload below, this form takes no ticket ID list and works from the bill code
     * alone.
     */
    List<Long> unhook(Long tenantId, String billCode);

    List<Long> unhook(Long tenantId, String billCode, List<Long> ticketIds);

    /**
     * pdfTicketIds maps each ticket ID to a BigDecimal, while mainTicketIds is a plain list of
     * IDs.
     */
    List<Long> hookMultipurposeTicket(Long tenantId, String billCode, List<Long> mainTicketIds, Map<Long, BigDecimal> pdfTicketIds);

    List<Long> unhookMultipurposeTicket(Long tenantId, String billCode, List<Long> mainTicketIds, Boolean fromPdf, List<Long> pdfTicketIds);

    Map<String, Object> selectBillMapByCode(Long tenantId, String billCode, String entityCode);

    List<BaseBill> selectBillDataByBillCodes(Long tenantId, List<String> billCodes, String entityCode);
}
