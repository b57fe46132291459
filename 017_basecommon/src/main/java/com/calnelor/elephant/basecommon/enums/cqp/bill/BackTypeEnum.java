/*
 * Enumerates the bill return types by numeric code, each with a name and a separate saasName
 * label. fromCode turns a stored code back into a constant, or null when none matches.
 */
package com.calnelor.elephant.basecommon.enums.cqp.bill;

import java.util.stream.Stream;

/**
 * 0-初始状态
 * 1-退回重走流程
 * 2-退回不重走流程
 * 3-释放发票
 */
public enum  BackTypeEnum {
  DEFAULT(0,"",""),
  RE_UPLOAD(1,"退回重走流程","1-删除发票"),
  NO_UPLOAD(2,"退回不重走流程","2-保留发票"),
  UN_HOOK(3,"","3-释放发票"),
  ;
  private Integer code;

  private String name;

  /**
   * A second label per constant, held apart from name and read through getSaasName.
   */
  private String saasName;

  BackTypeEnum(Integer code, String name, String saasName) {
    this.code = code;
    this.name = name;
    this.saasName=saasName;
  }

  public Integer getCode() {
    return this.code;
  }

  public String getName() {
    return this.name;
  }

  public String getSaasName() {
    return saasName;
  }

  /**
   * A linear scan over the four constants; null or an unknown code such as 5 gives null.
   */
  public static BackTypeEnum fromCode(Integer code) {
    return Stream.of(BackTypeEnum.values()).filter(t -> t.code.equals(code)).findFirst()
        .orElse(null);
  }
}
