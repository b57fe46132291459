/*
 * Reports a missing warehouse by id; for example id 42 gives the message "warehouseId:42 not
 * found".
 */
package com.calnelor.elephant.archives.core.business.exception.warehouse;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessRuntimeException;

public class WarehouseNotFoundException extends BusinessRuntimeException {

  private long warehouseId;

  public WarehouseNotFoundException(long warehouseId){
    super("warehouseId:"+ warehouseId + " not found");
  }
}
