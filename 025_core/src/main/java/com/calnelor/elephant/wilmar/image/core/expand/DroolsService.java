package com.calnelor.elephant.wilmar.image.core.expand;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;

import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 业务规则扩展服务接口
 *
 */
public interface DroolsService {


    /**
     * 验证是否支持销方与购方的联合验证
     * @param userId
     * @param userCode
     * @return true 支持 false不支持
     */
    boolean checkIsSupportVerify(Long userId,String userCode);

    /**
     * 获取用户配置的能够调用验证接口的字段
     * @param tenantId
     * @param rules
     * @return
     */
    JSONObject getSupportVerifyFields(Long tenantId,Map<String,Object> rules);


    /**
     * 是否支持该租户
     * @param tenantId
     * @return true支持  false不支持
     */
    boolean checkIsSupportTenantId(Long tenantId);



    /**
     * 票据异常警告规则
     * @param tenantId
     * @param tickets
     * @return
     */
    JSONArray ticketDataDelete(Long tenantId, List<TicketEntity> tickets);


    /**
     * 异常规则处理
     * @param userId
     * @param rule
     * @return
     */
    JSONArray checkTicketException(Long userId, JSONObject rule);

    /**
     * 后置异常规则处理
     * @param userId
     * @param rule
     * @return
     */
    JSONArray checkTicketWarning(Long userId,JSONObject rule);

    /**
     * 获取账单处理异常
     * @param userId
     * @return
     */
    JSONArray checkBillException(Long userId);

    /**
     *
     * @param tenantId
     * @param rule
     * @return
     */
    String checkBillSelfException(Long tenantId,JSONObject rule);

    /**
     * 重复发票规则
     * @param tenantId
     * @return
     */
    JSONArray checkRepeatTicket(Long tenantId);
    /**
     * 是否重用校验
     * @param tenantId
     * @param rule
     * @return
     */
    boolean checkTicketIsReplace(Long tenantId,JSONObject rule);

    /**
     * 获取账单明细资源
     * @param userId
     * @param type
     * @param billRetail
     * @return
     */
    List<String> getBillDetailResource(Long userId,String type,BaseBillEntity billRetail);

    /**
     * Evaluates rule conditions against bill data and returns one string map per condition.
     */
    List<Map<String,String>> billDataCondition(Long tenantId,JSONObject rule);


    /**
     * 校验账单票据的异常和警告
     * @param tenantId
     * @param retailInfo
     * @param tips
     * @return
     */
    Tuple2<JSONObject,JSONArray> checkBillTicketExceptionAndWarning(Long tenantId,BaseBillEntity retailInfo,Map<String,List<Map<String,Object>>> tips);

    /**
     * 获取关联票据的税额
     * @param tenantId
     * @param rule
     * @return
     */
    BigDecimal getTicketTaxAmount(Long tenantId,Map<String,Object> rule);

    /**
     * 发票连号号码判断
     * @param tenantId
     * @param invoiceDatas
     * @return
     */
    JSONArray checkTicketConsecutiveNumbers(Long tenantId, Map<String, Object> invoiceDatas);
}
