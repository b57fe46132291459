/*
 * Holds shared string constants: a source key and an "ALL" marker, response codes, and cache
 * category names.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.tower;

public class TowerConstants {

  public static final String SYSTEM_SOURCE = "systemSource";
  public static final String ALL = "ALL";

  /**
   * Its constants are compile-time static finals, so they are read as
   * TowerConstants.ResponseCode.SUCCESS without any instance.
   */
  public class ResponseCode {

    public static final String SUCCESS = "BLACZZ0200";
    public static final String NOT_FOUND = "BLACZZ0201";
  }


  public class CacheType {

    public static final String TENANT = "tenant";
    public static final String PURCHASER = "purchaser";
    public static final String SELLER = "seller";
    public static final String COMPANY = "company";
  }

}
