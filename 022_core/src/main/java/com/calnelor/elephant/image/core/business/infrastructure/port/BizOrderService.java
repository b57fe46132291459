/*
 * A port for tenant-scoped business-order work, keyed by tenant code. One batch lookup turns order
 * IDs into order view objects. One batch call records quality-check risk marks under a named
 * operator and returns a string-to-string map.
 */
package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderMarkRiskRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderV2VO;

import java.util.List;
import java.util.Map;

public interface BizOrderService {

    /**
     * 基于租户和业务单ID获取业务单VO信息详情
     *
     * @param tenantCode
     * @param orderIds
     * @return
     */
    List<BizOrderV2VO> batchQuery(String tenantCode, List<String> orderIds);


    /**
     * 批量标记质检结果
     * @param tenantCode
     * @param operator
     * @param requests
     * @return
     */
    Map<String,String> batchMarkRisk(String tenantCode, String operator, List<BizOrderMarkRiskRequest> requests);

}
