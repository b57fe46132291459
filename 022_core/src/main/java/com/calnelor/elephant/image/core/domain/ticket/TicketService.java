/*
 * Declares the ticket service contract: methods named for inserting, updating, deleting, counting
 * and selecting ticket records. Their filters are tenant ids, image ids, bill codes, invoice
 * numbers and similar keys. Results come either as typed TicketEntity objects or as untyped rows
 * in List<Map<String, Object>> form. Many names are overloaded, so one name covers narrower or
 * wider argument sets. Several methods accept a RequestBuilder or ConditionQueryRequest from the
 * caller, so query conditions can be composed outside the service.
 */
package com.calnelor.elephant.image.core.domain.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.ticket.CommitStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.TicketReservedEnum;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface TicketService {

    /**
     * Creation-style methods here return Long, while update, delete and count methods return
     * Integer. A few, such as insertTicketManyData, setTicketCommit and handleTicketIsAddFlag,
     * return nothing.
     */
    Long insertBaseTicket(TicketEntity baseTicketEntity);

    Integer updateBaseTicket(TicketEntity baseTicketEntity);

    Integer deleteBaseTicketByID(Long id);

    Integer deleteBaseTicketByIds(List<Long> ids);

    /**
     * Unlike deleteBaseTicketByIds, this takes a code string alongside the id list.
     */
    Integer deleteTicketByIds(List<Long> ids, String code);

    Integer updateBaseTicketImageID(Long ticketId, Long imageID);

    List<TicketEntity> selectBaseTicketByImageID(Long imageID);

    /**
     * Overloaded on the second argument: a single invoice number string here, a list of image ids
     * in the next declaration.
     */
    List<TicketEntity> selectBaseTicket(Long tenantID, String invoiceNo);

    List<TicketEntity> selectBaseTicket(Long tenantID, List<Long> imageIds);

    /**
     * Returns untyped row maps, where the neighbouring selectBaseTicket... methods return
     * TicketEntity objects.
     */
    List<Map<String,Object>> selectTicketByImageID(Long imageID,String invoiceNo);

    List<Map<String,Object>> selectTicketByImageIdsAndCode(Long tenantID, List<Long> listID, String invoiceNo);

    List<TicketEntity> selectBaseTicketByImageIds(Long imageID, List<Long> ids);

    List<Map<String, Object>> selectTicketByImageIds(Long imageID, List<Long> imageIDs);

    TicketEntity selectBaseTicketById(Long id);

    List<TicketEntity> selectBaseTicketByIds(List<Long> ids);

    List<Map<String,Object>> selectBaseTicketMapByIds(List<Long> ids);

    List<Map<String, Object>> selectByTicketType(Long tenantID, String ticketType);

    /**
     * The status is passed as an Integer but imageStatus as a String.
     */
    Integer checkRequestUpdate(Long tenantId, String requestCode, String responseCode, Long id, String billCode,
                               Integer status, String imageStatus);

    /**
     * The code arrives as a primitive int together with a message string, and further values come
     * in a map.
     */
    Integer chechResponseUpdate(Long tenantId, String requestCode, int code, String msg, Map<String, Object> param);

    Integer deleteBaseTicketByImageID(Long imageID);

    Integer deleteBaseTicketByImageIds(List<Long> listID);

    Integer updateBaseTicketBillCodeByImageIds(List<Long> imageIds, Long orgID, String billCode, BaseBillEntity billEntity);

    /**
     * tenantId is a String here, while the other methods take a Long tenant id.
     */
    List<TicketEntity> selectTicketList(List<Long> listID, String tenantId);

    Integer updateTicketExceInfo(Long tenantID, String invoiceNo, Integer status, String exceptionCode, Integer isAllowSubmit, String exceptionMsg);

    void insertTicketManyData(TicketRecogBean ticketRuleFileBean);

    /**
     * The data to check is a fastjson JSONObject, and duplicationCheckCondition is a String;
     * isFileDirectory is a plain flag.
     */
    List<Map<String, Object>> isCheckRepeatTicketData(String requestCode, Long tenantID, Long imageID, JSONObject jsonObject,
                                                     String duplicationCheckCondition, boolean isFileDirectory);

    /**
     * The two overloads differ only by the trailing isAccount flag. Both accept a caller-built
     * RequestBuilder, so conditions can be added before the call.
     */
    List<Map<String, Object>> getRepeatHookedTicketData(String requestCode, Long tenantId, Map<String, Object> param, String invoiceNo, RequestBuilder requestBuilder);

    List<Map<String, Object>> getRepeatHookedTicketData(String requestCode, Long tenantId, Map<String, Object> param, String invoiceNo, RequestBuilder requestBuilder, boolean isAccount);

    Map<String,Object> selectByTicketCode(String invoiceNo,Long tenantId);

    Map<String,Object> selectByParentTicketID(String ticketResponseID,String invoiceNo,Long tenantId);

    Long addTicketByCode(Map<String, Object> map, String requestCode,Long tenantId, TicketRecogBean ticketRecogBean);

    Integer updateTicketByParam(Long id, String invoiceNo, Map<String, Object> param);

    Integer deleteTicketByCode(String invoiceNo,Long tenantId);

    Long insertInheritTicketByCode(String invoiceNo, Map<String, Object> param);

    /**
     * Three overloads share this name. They select by image id and bill code, by tenant, bill
     * code, image source and type, or by those plus an invoice number. The invoice-number form
     * returns maps instead of TicketEntity.
     */
    List<TicketEntity> selectBaseTicketByBillCode(Long imageId, String billCode);

    List<TicketEntity> selectBaseTicketByBillCode(Long tenantId, String billCode, Integer imageSource, Integer imageType);

    List<Map<String, Object>> selectBaseTicketByBillCode(Long tenantId, String billCode, Integer imageSource, Integer imageType, String invoiceNo);

    /**
     * Returns rows grouped into lists under String keys, not a flat list.
     */
    Map<String,List<Map<String,Object>>> selectTicketByBillCode(Long tenantId, String billCode);

    List<Map<String ,Object>> selectTicketByBillCode(Long tenantID, String invoiceNo, String billCode, Integer imageSource, Integer imageType);

    List<TicketEntity> selectBaseTicketByBillCodes(Long tenantId, List<String> billCodes);

    List<TicketEntity> selectBaseTicketByBillCodes(Long tenantId, String invoiceNo, List<String> billCodes);

    Integer ticketCountByBillCode(Long tenantId, String billCode, String flag);

    Integer exceptionTicketCountByBillCode(Long tenantId, String billCode);

    Integer warningTicketCountByBillCode(Long tenantId, String billCode);

    /**
     * The exception message and code are StringBuffer arguments, so a caller can build them up
     * before the call.
     */
    Map<String,Object> setTicketManyEntity(Integer exceptionStatus, Integer isAllowSubmit, StringBuffer exceptionMsg, StringBuffer exceptionCode, Integer phase);

    /**
     * Overloaded with and without the invoice number. countTicketByBillCodeNotEqTicketCode takes
     * the same arguments as the three-argument form.
     */
    Integer countTicketByBillCode(Long tenantId, String billCode, String invoiceNo);

    Integer countTicketByBillCode(Long tenantId, String billCode);

    Integer countTicketByBillCodeNotEqTicketCode(Long tenantId, String billCode, String invoiceNo);

    List<UltPageBoItem> getUltPageBoItemList(Long tenantID, String entityCode, String attributeName);

    /**
     * Both take any entity code plus a prebuilt ConditionQueryRequest, so they are not tied to the
     * ticket entity.
     */
    Integer countByCondition(String entityCode, ConditionQueryRequest request);

    List<Map<String, Object>> selectByCondition(String entityCode, ConditionQueryRequest request);

    /**
     * Takes no parameters, so no tenant or other filter comes from the caller;
     * selectNeedAutoSubmitTicket is likewise parameterless.
     */
    List<TicketEntity> selectCheckingTicket();

    List<TicketEntity> selectBaseTicketByEnum(Long tenantId, List<Long> imageIds, boolean isSort, boolean isContainDeleted);

    List<TicketEntity> selectOpenApiTicket(Long tenantID, TicketReservedEnum ticketReservedEnum, List<String> billCodes);

    List<String> selectRepeatCreateUser(TicketEntity invoice, String businessKey);

    List<Map<String, Object>> selectTicketByInvoiceNoCode(Long tenantId, String invoiceNo, String code, String billCode);

    /**
     * Invoice numbers come as a Set, so they arrive without duplicates; the commit status is a
     * CommitStatusEnum.
     */
    List<Map<String, Object>> selectTicketByInvoiceNos(Long tenantId, Set<String> invoiceNos, CommitStatusEnum statusEnum, String code);

    List<Map<String, Object>> selectTicketSaleListByTicketImageID(Long tenantId, Long imageID);

    /**
     * A Map<Long, Long> pairs each key id with exactly one value id.
     */
    Integer updateSalesListTicketImageId(Long tenantId, Map<Long, Long> param);

    Integer noFinishCalculateTicket(Long tenantID, String billCode);

    Integer externalLockTicket(Long tenantID, String billCode);

    Integer defaultAndCheckingTicketCount(Long tenantID, String billCode);

    /**
     * Returns void, so the signature reports no outcome to the caller.
     */
    void setTicketCommit(Map<String, Object> updateRequestParam, Integer status, Long tenantID, String billCode, Date date);

    TicketEntity selectNotSalesAndAttachment(Long tenantID, String billCode);

    List<TicketEntity> selectBaseTicketByInvoiceNoAndCode(Long tenantId, String invoiceNo, String code, String parentBillCode);

    List<TicketEntity> selectBaseTicketByInvoiceNoAndCodeAndBillCode(Long tenantId, String code, String invoiceNo, String billCode);

    List<TicketEntity> selectNeedAutoSubmitTicket();

    /**
     * Overloaded with and without an explicit entity name. Both take conditions as a
     * RequestBuilder and values as a Map<String, Object>.
     */
    Integer updateByCondition(RequestBuilder requestBuilder, Map<String, Object> stringObjectMap);

    Integer updateByCondition(String entityName, RequestBuilder requestBuilder, Map<String, Object> stringObjectMap);

    String getInvoiceType(String name, String code);

    /**
     * The entity is given by a table name string, and further arguments come as a Map<String,
     * String>.
     */
    List<Long> getTicketImageIdList(Long tenantId, String tableName, Map<String, String> map);

    void handleTicketIsAddFlag(List<Long> imageList, Long tenantId, BaseBillEntity baseBill);

    Set<String> queryTicketCode(List<TicketEntity> salesList);

    Map<String, List<Map<String, Object>>> queryTicketMap(Long tenantId, String entityName);

    List<TicketEntity> selectTicketInvoiceSheet(Long tenantId, String code, String billCode, String baseBillName, Long id);

    /**
     * Takes raw JSONObject data and a table name rather than a TicketEntity, and returns a Long.
     */
    Long saveOrUpdateTicket(JSONObject json, String tableName);

    List<Map<String, Object>> selectTicketByRepeatTag(Long tenantId, String entityName, String invoiceNo);

    List<Map<String, Object>> selectTicketByRepeatTagAmount(Long tenantId, String entityName);

    List<TicketEntity> selectTicketByBusinessKey(Long tenantId, String invoiceNo);
}
