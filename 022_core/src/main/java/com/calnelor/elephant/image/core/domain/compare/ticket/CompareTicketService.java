/*
 * Declares the ticket operations used by the compare domain. Tickets move through it either as
 * TicketEntity objects or as raw string-keyed field maps, often scoped by a Long tenant id.
 * Several lookups come in overload families that add paging (start, limit) and ordering (orderBy)
 * parameters. The generic methods selectByCondition, countByCondition and updateByCondition take
 * an entity code together with a ConditionQueryRequest or RequestBuilder. Field comparison works
 * in two steps: queryTicketCompareConfig builds a config map, and compareTicketField consumes it.
 */
package com.calnelor.elephant.image.core.domain.compare.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.ticket.TicketReservedEnum;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCompareConfig;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CompareTicketService {

    Long insertBaseTicket(TicketEntity ticket);

    Integer updateBaseTicket(TicketEntity ticket);

    Integer deleteBaseTicketByID(Long id);

    Integer deleteBaseTicketByIds(List<Long> ticketIds);

    /**
     * Unlike deleteBaseTicketByIds, this delete also takes a String confirm argument alongside the
     * id list.
     */
    Integer deleteTicketByIds(List<Long> ticketIds, String confirm);

    Integer updateBaseTicketImageID(Long imageId, Long ticketId);

    List<TicketEntity> selectBaseTicketByImageID(Long ticketId);

    /**
     * Returns raw field maps per row instead of TicketEntity objects, which suits callers needing
     * fields the entity type does not carry.
     */
    List<Map<String, Object>> selectTicketByImageIds(Long tenantId, List<Long> ticketIds);

    List<TicketEntity> selectBaseTicket(Long tenantId, String billCode);

    List<TicketEntity> selectBaseTicket(Long tenantId, List<Long> ticketIds);

    List<Map<String, Object>> selectTicketByImageID(Long ticketId, String mdmEntity);

    List<Map<String, Object>> selectTicketByImageIdsAndCode(Long tenantId, List<Long> ticketIds, String mdmEntity);

    List<TicketEntity> selectBaseTicketByImageIds(Long tenantId, List<Long> ticketIds);

    TicketEntity selectBaseTicketById(Long tenantId);

    List<Map<String, Object>> selectByTicketType(Long ticketId, String billCode);

    /**
     * The check user is given as a Long id, a String code and an Integer checkUserName, so the
     * name parameter must be passed as a number.
     */
    Integer checkRequestUpdate(Long imageId, String checkRequestId, String checkRequestCode, Long checkUserId, String checkUserCode, Integer checkUserName, String remark);

    /**
     * checkResult is a primitive int, so unlike the Integer parameters elsewhere it can never be
     * null. The extra data map travels with the response fields.
     */
    Integer chechResponseUpdate(Long imageId, String checkCode, int checkResult, String checkMsg, Map<String, Object> data);

    Integer deleteBaseTicketByImageID(Long ticketId);

    Integer deleteBaseTicketByImageIds(List<Long> ticketIds);

    Integer updateBaseTicketBillCodeByImageIds(List<Long> ticketIds, Long tenantId, BaseBillEntity bill);

    List<TicketEntity> selectTicketList(List<Long> ids, String calculateFlag);

    Integer updateTicketExceInfo(Long id, String exceptionCode, Integer exceptionStatus, String exceptionRemark, Integer warningStatus, String warningRemark);

    void insertTicketManyData(TicketRecogBean ticket);

    /**
     * Takes the candidate ticket as a JSONObject plus a boolean checkDuplicateFlag, and returns
     * matching rows as field maps.
     */
    List<Map<String,Object>> isCheckRepeatTicketData(String entity, Long tenantId, Long ticketId, JSONObject data, String calculateFlag, boolean checkDuplicateFlag);

    /**
     * Variant of the repeat lookup that takes a caller-built RequestBuilder for the query instead
     * of a ticket id and flag.
     */
    List<Map<String,Object>> getRepeatHookedTicketData(String entity, Long tenantId, Map<String,Object> data,  String calculateFlag, RequestBuilder builder);

    Map<String,Object> selectByTicketCode(String ticketId, Long tenantId);

    Map<String,Object> selectByParentTicketID(String ticketId, String calculateFlag, Long tenantId);

    Long addTicketByCode(Map<String,Object> data, String calculateFlag, Long tenantId, TicketRecogBean ticket);

    Integer updateTicketByParam(Long tenantId, String ticketId, Map<String,Object> data);

    Integer deleteTicketByCode(String entity, Long ticketId);

    Long insertInheritTicketByCode(String billCode, Map<String,Object> data);

    List<TicketEntity> selectBaseTicketByBillCode(Long billId, String ticketCode);

    /**
     * Adds start and limit to the two-argument lookup for paged reads; the next overload also
     * accepts an orderBy.
     */
    List<TicketEntity> selectBaseTicketByBillCode(Long billId, String ticketCode, Integer start, Integer limit);

    List<TicketEntity> selectBaseTicketByBillCode(Long billId, String ticketCode, Integer start, Integer limit, String orderBy);

    /**
     * Groups result rows into lists under String keys rather than returning one flat list; the
     * overload below returns a flat, ordered and paged list.
     */
    Map<String, List<Map<String, Object>>> selectTicketByBillCode(Long ticketId, String mdmEntity);

    List<Map<String, Object>> selectTicketByBillCode(Long ticketId, String mdmEntity, String orderBy, Integer start, Integer limit);

    List<TicketEntity> selectBaseTicketByBillCodes(Long printCode, List<String> billCodes);

    Integer ticketCountByBillCode(Long ticketId, String mdmEntity, String ticketCode);

    Integer exceptionTicketCountByBillCode(Long ticketId, String mdmEntity);

    Integer warningTicketCountByBillCode(Long ticketId, String mdmEntity);

    /**
     * Receives two mutable StringBuffer arguments alongside index and count values, and returns
     * its result as a string-keyed map.
     */
    Map<String, Object> setTicketManyEntity(Integer index, Integer imageCount, StringBuffer ticketList, StringBuffer invoiceNo, Integer ticketCount);

    Integer countTicketByBillCode(Long tenantId, String ticketId, String mdmEntity);

    Integer countTicketByBillCode(Long printCode, String billCode);

    Integer countTicketByBillCodeNotEqTicketCode(Long tenantId, String ticketId, String calculateFlag);

    List<UltPageBoItem> getUltPageBoItemList(Long tenantId, String entityCode, String pageCode);

    Integer countByCondition(String entity, ConditionQueryRequest request);

    /**
     * Pairs with countByCondition: the same entity code and ConditionQueryRequest give the total
     * here and the rows there.
     */
    List<Map<String, Object>> selectByCondition(String ticketEntity, ConditionQueryRequest request);

    List<TicketEntity> selectCheckingTicket();

    //租户下验真失败的单证
    List<TicketEntity> selectVerifyFailedTicket(Long tenantId);

    /**
     * Two boolean switches, isCover and isAll, narrow or widen the selection of tickets among the
     * given ids.
     */
    List<TicketEntity> selectBaseTicketByEnum(Long tenantId, List<Long> ticketIds, boolean isCover, boolean isAll);

    List<TicketEntity>  selectOpenApiTicket(Long tenantId, TicketReservedEnum reservedEnum, List<String> ticketIds);

    List<String> selectRepeatCreateUser(TicketEntity data, String entity);

    List<Map<String,Object>> selectTicketByInvoiceNoCode(Long tenantId, String invoiceNo, String calculateFlag, String ticketId);

    List<Map<String,Object>> selectTicketSaleListByTicketImageID(Long tenantId, Long ticketId);

    /**
     * ticketIdMapping maps one Long ticket id to another for the sales-list rows, tied to the
     * given ticketImageId.
     */
    Integer updateSalesListTicketImageId(Long ticketImageId, Map<Long, Long> ticketIdMapping);

    Integer noFinishCalculateTicket(Long tenantId, String code);

    Integer defaultAndCheckingTicketCount(Long ticketId, String calculateFlag);

    void setTicketCommit(Map<String, Object> data, Integer commitStatus, Long userId, String userName, Date commitTime);

    TicketEntity selectNotSalesAndAttachment(Long tenantId, String ticketId);

    List<TicketEntity> selectBaseTicketByInvoiceNoAndCode(Long tenantId, String invoiceNo, String calculateFlag, String ticketId);

    List<TicketEntity> selectNeedAutoSubmitTicket();

    Integer updateByCondition(RequestBuilder builder, Map<String, Object> values);

    /**
     * Overload of updateByCondition that names the target entity explicitly; both versions apply
     * the values map to the rows matched by the builder.
     */
    Integer updateByCondition(String entity, RequestBuilder builder, Map<String, Object> values);

    String getInvoiceType(String invoiceNo, String invoiceCode);

    List<Long> getTicketImageIdList(Long tenantId, String billCode, Integer start, Integer limit, String ticketType);

    void handleTicketIsAddFlag(List<Long> imageIds, Long tenantId, BaseBillEntity bill);

    Set<String> queryTicketCode(List<TicketEntity> ticketList);

    Map<String, List<Map<String, Object>>> queryTicketMap(Long printCode, String billCode);

    /**
     * Compares two ticket field maps under a config keyed by String and returns a list of strings.
     * The config has the same type that queryTicketCompareConfig returns.
     */
    List<String> compareTicketField(Map<String, Object> ticketDataA, Map<String, Object> ticketDataB, Map<String, TicketCompareConfig> ticketCompareConfig);

    Map<String, TicketCompareConfig> queryTicketCompareConfig(Long print);
}
