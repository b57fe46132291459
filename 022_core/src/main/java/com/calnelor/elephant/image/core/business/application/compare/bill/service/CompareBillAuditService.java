package com.calnelor.elephant.image.core.business.application.compare.bill.service;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.compare.bill.domain.CompareBillAuditDetailVO;

/**
 * 待比对单据审核服务
 */
public interface CompareBillAuditService {

    /**
     * 获取过头票审批明细信息
     */
    CompareBillAuditDetailVO getCompareBillAuditDetail(Long tenantId, String billCode);

    /**
     * 审核过头票
     */
    Integer processBillCompare(Long tenantId, Long userId, String userName, String billCode);

    /**
     * 将审批结果同步到主单
     */
    JSONObject syncSendCompareBillAuditResultInfo(Long tenantId, String billCode);
}
