/*
 * Declares the ticket operations offered to callers. These include label saving, verification
 * results, type lists, virtual ticket creation, lookups by bill, image or ID, updates and
 * statistics. Several lookups take a prepared RequestBuilder and an entity code, which lets the
 * same calls serve different ticket entities.
 */
package com.calnelor.elephant.image.core.facade.application.collect.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketVerifyInfo;
import com.calnelor.elephant.image.core.facade.dto.statistics.TicketStatisticsDto;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.Ticket;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public interface TicketFacade {

    Integer saveLabels(List<Long> ticketIds, List<Long> labels);

    Map<String, Object> selectTicketByCheckTaskId(String checkTaskId);

    Integer updateVerifyResult(TicketVerifyInfo info);

    List<TicketTypeConfig> getTicketTypeList(Long tenantId, String entityCode);

    List<TicketTypeConfig> getInvoiceTypeList(Long tenantId, String entityCode);

    /**
     * This overload and the next both take a bill ID; they differ only in the image type passed
     * in.
     */
    Long saveTicketVirtual(ImageEntity imageEntity, Long billId);

    Long saveTicketVirtual(Image image, Long billId);

    List<Map<String, Object>> getTicketListByBillCode(Long tenantId, String billCode);

    List<Ticket> selectBaseTicketByBillCode(Long tenantId, String billCode);

    Integer updateTicketByParam(Long tenantId, String billCode, Map<String, Object> param);

    String pdfVerify(Map<String, Object> item);

    Integer pdfVerifyPass(List<Long> idList);

    List<Ticket> selectNeedAutoSubmitTicket(RequestBuilder requestBuilder, String entityCode);

    List<Ticket> selectBaseTicketByImageIds(Long tenantId, List<Long> imageIds, String entityCode);

    List<Ticket> selectTicketListByIds(Long tenantId, List<Long> ticketIds);

    void checkMultipurposeTicket(Long tenantId, String billCode, String entityCode, String tableCode, JSONObject jsonObject);

    Integer updateMulti(List<Long> ticketIds, Map<String, Object> data, String entityCode);

    boolean getVerifyResultTag(Long tenantId);

    /**
     * Takes a RequestBuilder the caller has already filled with conditions, plus the code of the
     * ticket entity to search.
     */
    List<Ticket> selectTicketByParams(Long tenantId, RequestBuilder ticketRequestBuilder, String ticketCode);

    /**
     * Uses the same inputs as selectTicketByParams but returns a statistics DTO rather than the
     * matching tickets.
     */
    TicketStatisticsDto statisticsTicketByParams(Long tenantId, RequestBuilder ticketRequestBuilder, String ticketCode);

    /**
     * Returns nothing, so any result leaves through the two AtomicReference holders or the map
     * passed in.
     */
    void calcAmountByTicket(AtomicReference<BigDecimal> billSumAmount, AtomicReference<BigDecimal> billSumTax, Map<String, Object> r);

    List<Map<String, Object>> selectTicketByImageIds(Long tenantId, List<Long> imageIds, String entityCode);

}
