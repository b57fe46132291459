/*
 * Reports a duplicate warehouse name, keeping the name for callers alongside a message built by
 * plain concatenation.
 */
package com.calnelor.elephant.archives.core.business.exception.warehouse;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessRuntimeException;

public class WarehouseHasExistException extends BusinessRuntimeException {

  private String warehouseName;

  public WarehouseHasExistException(String warehouseName){
    // A null name appears as "null" in the message.
    super("仓库名称:" +warehouseName +"已经存在");
    this.warehouseName = warehouseName;
  }

  public String getWarehouseName() {
    return warehouseName;
  }



}
