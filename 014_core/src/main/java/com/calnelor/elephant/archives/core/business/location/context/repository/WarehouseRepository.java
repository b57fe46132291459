/*
 * Declares warehouse persistence operations: bulk lookup by ids as raw maps, loading and saving
 * the Warehouse domain object, updating a location's org ids, and a per-tenant name check.
 */
package com.calnelor.elephant.archives.core.business.location.context.repository;

import com.calnelor.elephant.archives.core.business.location.context.domain.Warehouse;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface WarehouseRepository {

    List<Map<String, Object>> findWarehouseByIds(Collection<Long> coll);

    Warehouse getWarehouse(long warehouseId);

    void save(Warehouse warehouse);

    void updateLocation(Long locationId,List<Long> orgIds);

    boolean isExistWarehouseName(long tenantId, String warehouseName);
}
