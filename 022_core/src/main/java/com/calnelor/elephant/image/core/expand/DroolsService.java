package com.calnelor.elephant.image.core.expand;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Each method passes tenant data to a tenant-scoped rule scene and turns the first rule result
 * into a plain answer.
 */
public interface DroolsService {
    /**
     * 是否支持核验
     *
     * @param tenantID
     * @param ticketCode
     * @return
     */
    boolean checkIsSupportVerify(Long tenantID, String ticketCode);
    
    /**
     * 查询是否支持核验，返回白名单字段
     */
    JSONObject getSupportVerifyFields(Long tenantId, Map<String, Object> ticketMap);

    /**
     * 租户是否支持影像采集，全租户数据查询，重复数据查询
     * @param tenantId 租户id
     * @return
     */
    boolean checkIsSupportTenantId(Long tenantId);

    /**
     * 影像采集数据定时删除
     * @param tenantId 租户id
     * @param ticketList 待删除发票信息
     * @return
     */
    JSONArray ticketDataDelete(Long tenantId, List<TicketEntity> ticketList);

    /**
     * 是否可以填值
     * @param bill
     * @return
     */
    boolean checkUpdateBill(Long tenantId, JSONObject bill);

    /**
     * Fires the duplicate-ticket scene with no input facts, so only the tenant id drives the
     * result.
     */
    JSONArray checkRepeatTicket(Long tenantId);

    /**
     * 是否支持替换影像
     *
     * @param tenantID
     * @param ticketEntity
     * @return
     */
    boolean checkTicketIsReplace(Long tenantID, JSONObject ticketEntity);

    /**
     * 提交账单资源码
     *
     * @param tenantID
     * @param pageCode
     * @param scene
     * @param baseBillEntity
     * @return
     */
    List<String> getBillDetailResource(Long tenantID, String pageCode, String scene, BaseBillEntity baseBillEntity);

    /**
     * 账单列表操作配置
     *
     * @param tenantID
     * @param pageCode
     * @param billDataStatus 账单状态
     * @return
     */
    List<String> getBillListResource(Long tenantID, String pageCode, Integer billDataStatus);

    /**
     * 账单列表创建时间查询
     *
     * @param tenantID
     * @param authCode
     * @return
     */
    List<Map<String, String>> billDataCondition(Long tenantID, JSONObject authCode);

    /**
     * 账单异常校验
     * @param tenantId
     * @param billEntity
     * @param ticketEntityMap
     * @return
     */
    Tuple2<JSONObject, JSONArray> checkBillTicketExceptionAndWarning(Long tenantId, BaseBillEntity billEntity, Map<String, List<Map<String, Object>>> ticketEntityMap);

    /**
     * 获取票面税额
     * @param tenantId
     * @param ticketEntity
     * @return
     */
    BigDecimal getTicketTaxAmount(Long tenantId, Map<String, Object> ticketEntity);

    /**
     * 电票号码连号校验
     * @param tenantId
     * @param ticketEntity
     * @return
     */
    JSONArray checkTicketConsecutiveNumbers(Long tenantId, Map<String, Object> ticketEntity);

    /**
     * 修改待查验影像是否可以填值
     * @param tenantId
     * @param bill
     * @return
     */
    boolean checkUpdateTicket(Long tenantId, JSONObject bill);
}
