/*
 * Reports that a cabinet number already exists within an area, building the message by putting
 * area and cabinet number into its {} placeholders.
 */
package com.calnelor.elephant.archives.core.business.exception.warehouse;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessRuntimeException;

public class CabinetHasExistException extends BusinessRuntimeException {

  private String area;
  private String cabinetNo;

  public CabinetHasExistException(String area,String cabinetNo){
    super(formatMessage("区域:{} 柜编号:{}  已经存在",area,cabinetNo));
  }




}
