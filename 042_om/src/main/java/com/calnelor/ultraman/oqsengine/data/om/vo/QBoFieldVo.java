/*
 * Field definition: code, name, type, default, enum link, editable/searchable/required/unique
 * flags as nullable Booleans, validation rule, decimal places and maximum length.
 */
package com.calnelor.ultraman.oqsengine.data.om.vo;

import lombok.Data;

/**
 * 对象的一个字段
 */
@Data
public class QBoFieldVo {
    private String code;
    private String name;
    private String type;
    private String defaultValue;
    private String enumId;
    private String enumCode;
    private Boolean editable;
    private Boolean searchable;
    private Boolean required;
    private Boolean unique;
    private String validateRule;
    private Integer decimalPoint;
    private Long maxLength;
}
