/*
 * Pairs short code strings with Chinese labels for batch-number settings. The date, enum and
 * serial-number entries each have a type code followed by the code of their one parameter, and the
 * last three codes are shared by every type.
 */
package com.calnelor.elephant.image.core.business.enums;

public enum BatchNumberJsonEnum {

    /**
     * 日期:按照指定格式
     */
    TYPE_DATE("date", "日期"),
    DATE_FORMAT("format", "日期格式"),

    /**
     * 枚举:按照指定的枚举值
     */
    TYPE_ENUMS("enums", "枚举"),
    ENUMS_VALUE("value", "枚举值"),

    /**
     * 流水号:按照指定的流水号长度
     */
    TYPE_SERIALNUMBER("serialNumber", "流水号"),
    SERIALNUMBER_LENGTH("length", "位数"),

    /**
     * 通用属性
     */
    COMMON_TYPE("type", "类型"),
    COMMON_MODIFIABLE("modifiable", "类型"),
    COMMON_AUTOINCREMENTABLE("autoIncrementAble", "是否自增"),
    ;

    private String code;
    private String name;


    BatchNumberJsonEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
