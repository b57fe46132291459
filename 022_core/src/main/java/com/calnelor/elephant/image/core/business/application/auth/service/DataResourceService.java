package com.calnelor.elephant.image.core.business.application.auth.service;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BaseBill;

public interface DataResourceService {
    /**
     * Returns true only when resourceCode is among the detail resources configured for this
     * tenant, page, scene and bill.
     */
    boolean existBillDetailResourceAuth(Long tenantId,String pageCode, String scene, BaseBill baseBill, String resourceCode);
}
