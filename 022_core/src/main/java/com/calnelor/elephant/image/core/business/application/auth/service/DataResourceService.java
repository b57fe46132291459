/*
 * Declares a check of whether a resource code is allowed on a bill detail for a tenant, page and
 * scene.
 */
package com.calnelor.elephant.image.core.business.application.auth.service;

import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;

public interface DataResourceService {
    boolean existBillDetailResourceAuth(Long tenantId,String pageCode, String scene, BaseBillEntity baseBill, String resourceCode);
}
