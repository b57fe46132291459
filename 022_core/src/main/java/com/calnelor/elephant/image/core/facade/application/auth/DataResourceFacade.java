package com.calnelor.elephant.image.core.facade.application.auth;

import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;

/**
 * Checks data permission on a bill detail page.
 */
public interface DataResourceFacade {
    /**
     * 判断有没有发票落宿通详情权限
     *
     * @param tenantId 租户id
     * @param pageCode 页面code
     * @param scene 场景
     * @param baseBill 单据
     * @param resourceCode 资源code
     * @return 是否有权限
     */
    boolean existBillDetailResourceAuth(Long tenantId, String pageCode, String scene, BaseBillEntity baseBill, String resourceCode);

}
