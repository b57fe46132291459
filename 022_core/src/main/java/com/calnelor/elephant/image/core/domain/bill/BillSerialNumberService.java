/*
 * Declares how bills link to serial numbers: record a tenant's bill code, set one number on many
 * bill ids, and list a tenant's links by number.
 */
package com.calnelor.elephant.image.core.domain.bill;

import com.calnelor.elephant.image.core.repository.model.BillSerialNumberEntity;

import java.util.List;

/**
 * 流水号关系领域类
 */
public interface BillSerialNumberService {

    void insertBillSerialNumber(Long tenantId, String billCode, String serialNumber);

    void updateBillSerialNumber(List<Long> billIds, String serialNumber);

    List<BillSerialNumberEntity> selectBillSerialNumber(Long tenantId, String serialNumber);
}
