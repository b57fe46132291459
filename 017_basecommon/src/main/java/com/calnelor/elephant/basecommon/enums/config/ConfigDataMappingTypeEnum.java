/*
 * Maps each configuration data kind to a numeric code, a display name, an entity code string and
 * the ImageTypeEnum it corresponds to. Callers resolve a stored code with fromCode and then read
 * the linked entity code or image type. The numeric codes here are separate from the linked image
 * type's codes.
 */
package com.calnelor.elephant.basecommon.enums.config;

import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;

import java.util.stream.Stream;

public enum ConfigDataMappingTypeEnum {
  BILL(1, "单据", "baseBill", ImageTypeEnum.BILL),
  TICKET(2, "单证", "ticket", ImageTypeEnum.TICKET),
  /**
   * ATTACHMENT has code 3 here but links to ImageTypeEnum.ATTACHMENT, whose code is 99, so
   * fromCode(3).getImageTypeEnum().getCode() returns 99.
   */
  ATTACHMENT(3, "附件", "ticketAttachment", ImageTypeEnum.ATTACHMENT);

  private Integer code;

  private String name;

  private String entityCode;

  private ImageTypeEnum imageTypeEnum;

  ConfigDataMappingTypeEnum(Integer code, String name, String entityCode, ImageTypeEnum imageTypeEnum) {
    this.code = code;
    this.name = name;
    this.entityCode = entityCode;
    this.imageTypeEnum = imageTypeEnum;
  }

  public Integer getCode() {
    return this.code;
  }

  public String getName() {
    return this.name;
  }

  public String getEntityCode() {
    return this.entityCode;
  }

  public ImageTypeEnum getImageTypeEnum() {
    return this.imageTypeEnum;
  }

  /**
   * Scans every constant and compares with equals on the constant's own code, so a null argument
   * matches nothing, and any unmatched code, such as 4, returns null.
   */
  public static ConfigDataMappingTypeEnum fromCode(Integer code) {
    return Stream.of(ConfigDataMappingTypeEnum.values())
        .filter(t -> t.code.equals(code)).findFirst().orElse(null);
  }
}
