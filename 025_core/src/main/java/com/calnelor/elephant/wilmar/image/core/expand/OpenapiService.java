package com.calnelor.elephant.wilmar.image.core.expand;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.openapi.entity.TicketBackResultEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;

/**
 * openapi推送相关服务
 *
 */
public interface OpenapiService {
    /**
     * 手动解挂接影像
     *
     * @param billId
     * @param userCode
     * */
    void unHookImageReReuse(Long billId, String userCode);

    /**
     * 手动挂接影像
     *
     * @param billId
     * @param userCode
     * @param ticketIds
     * */
    void hookImageReReuse(Long billId, String userCode, List<Long> ticketIds);

    /**
     * 推送影像结构化信息
     * 
     * @param billId
     * @param ticketId
     * @param status
     * @param userCode
     * @return List<Map<String, Object>>
     */
    List<Map<String, Object>> pushImageStructInfo(Long billId, List<Long> ticketId, Integer status, String userCode);

    /**
     * 推送账单影像结构化信息
     * 
     * @param billId
     * @param userCode
     * @param ticketId
     * @param source
     * @return List<Map<String, Object>>
     */
    List<Map<String, Object>> pushBillImageStructInfo(Long billId, String userCode, List<Long> ticketId,
            String source);

    /**
     * 组装推送SAP的数据
     * 
     * @param billId
     * @param imageEntitys
     * @param ticketEntitys
     * @return List<Map<String, Object>>
     */
    List<Map<String, Object>> packageDataForSAP(Long billId, List<ImageEntity> imageEntitys,
            List<TicketEntity> ticketEntitys, Integer type, String hookStatus, String receive, String userCode,
            String remark);

    /**
     * Returns the push payload paired with an Integer that goes with the payload list.
     */
    Tuple2<List<Map<String, Object>>, Integer> pushBillImageInfoSharePoint(Long billId, String userCode);

    /**
     * 推送票据影像信息至SharePoint
     * 
     * @param billId
     * @param ticketId
     */
    List<Map<String, Object>> pushTicketImageInfoSharePoint(Long billId, List<Long> ticketId);

    /**
     * Builds the SharePoint delete payload as plain strings for the given ids in a tenant.
     */
    List<String> packageSharePointDeleteInfo(Long tenantId, List<Long> ids);

    /**
     * Builds the SharePoint modify payload as maps for the given ids in a tenant.
     */
    List<Map<String, Object>> packageSharePonitModifyInfo(Long tenantId, List<Long> ids);

    /**
     * Returns one map for the whole bill, not one map per ticket.
     */
    Map<String, Object> pushBillTicketInfoSAP(Long billId, String userCode, List<Long> ticketId, String source);

    /**
     * Builds the EMP push payload for a bill's tickets with the given status, without a user code.
     */
    List<Map<String, Object>> pushBillImageStructInfoEMP(Long billId, List<Long> ticketId, Integer status);

    /**
     * 推送影像票据信息给购方
     * 
     * @param billId
     * @param imageIds
     */
    List<Map<String, Object>> pushImageTicketInfoPurchaser(Long billId, List<Long> imageIds);

    /**
     * Builds ticket back result entities for a bill's images, tagged with the calling source.
     */
    List<TicketBackResultEntity> setTicketBackResultEntity(Long billId, List<Long> imageIds, String source);

    /**
     * Fills company number data into the userData object that is passed in; it returns nothing.
     */
    void getCompanyNo(Long userId, String tenantId, JSONObject userData);

    /**
     * The Boolean travels together with the list of the current user's org ids.
     */
    Tuple2<Boolean, List<Long>> getCurrentUserOrgIds(Long userId, Long orgId);

    /**
     * Same signature as pushBillTicketInfoSAP, building the SAP push for the current user's
     * tickets.
     */
    Map<String, Object> pushMyTicketInfoSAP(Long billId, String userCode, List<Long> ticketId, String source);

    /**
     * 推送账单影像结构化信息至CVM
     * 
     * @param billId
     * @param userCode
     * @param ticketId
     * @param status
     * @return List<Map<String, Object>>
     */
    List<Map<String, Object>> pushBillImageStructInfoCVM(Long billId, String userCode, List<Long> ticketId,
            Integer status);

    /**
     * Builds the SharePoint push payload for the source files of the given images of a bill.
     */
    List<Map<String, Object>> pushTicketImageSourceFileInfoSharePoint(Long billId, List<Long> imageIds);
    /**
     * 物料编号验证接口上送数据构建  不区分内外部数据整体信息
     * @param tenantId
     * @param userCode
     * @param jsonArray
     * @return
     */
    String authSap(Long tenantId, String userCode,JSONArray jsonArray);
}
