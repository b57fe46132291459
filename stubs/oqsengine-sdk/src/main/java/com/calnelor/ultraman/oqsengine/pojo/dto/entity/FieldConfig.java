/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

import lombok.Data;

@Data
public class FieldConfig {
    private boolean searchable = true;
    private boolean required;
    private boolean identifie;
    private String validateRegexString;
    private int precision;
    private long max = Long.MAX_VALUE;
}
