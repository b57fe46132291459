/*
 * Reports an existing storage location identified by area, cabinet, row and column, with getters
 * for area, row and column.
 */
package com.calnelor.elephant.archives.core.business.exception.warehouse;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessRuntimeException;

public class LocationHasExistException extends BusinessRuntimeException {


  private String area;
  private long row;
  private long col;

  /**
   * Placeholders are filled in order, so area, cabinetNo, row and col must keep this sequence.
   */
  public LocationHasExistException(String area,String cabinetNo,long row,long col){
    super(formatMessage("区域:{},柜编号:{} 行:{} 列:{} 已经存在",area,cabinetNo,row,col));
  }

  public String getArea() {
    return area;
  }

  public long getRow() {
    return row;
  }

  public long getCol() {
    return col;
  }

}
