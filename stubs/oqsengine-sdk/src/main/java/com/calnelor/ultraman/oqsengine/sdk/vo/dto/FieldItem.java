/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import lombok.Data;

@Data
public class FieldItem {
    private String code;
    private String name;
    private String type;
    private String defaultValue;
    private String dictId;
    private String enumCode;
    private String required;
    private String precision;
    private String maxLength;
}
