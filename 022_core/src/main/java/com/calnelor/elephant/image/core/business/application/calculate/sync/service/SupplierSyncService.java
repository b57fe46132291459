package com.calnelor.elephant.image.core.business.application.calculate.sync.service;

import com.calnelor.domain.tenant.TenantDto;

import java.util.List;
import java.util.Map;

/**
 * Pushes a supplier's bill and its tickets into a purchaser tenant, and removes them again. Both
 * calls are gated by that tenant's sync configuration and the external status.
 */
public interface SupplierSyncService {

  /**
   * 同步影像至采购方
   *
   * @param billMap        影像云单
   * @param tickets        影像云票
   * @param purchaserTenant 采购方租户
   * @return 是否同步成功
   */
  boolean syncBill(Map<String,Object> billMap, List<Map<String,Object>> tickets, TenantDto purchaserTenant, Integer extStatus);

  /**
   * 删除影像
   *
   * @param billMap        影像云单
   * @param purchaserTenant 采购方租户
   */
  boolean deleteBill(Map<String,Object> billMap, TenantDto purchaserTenant, Integer extStatus);

}
