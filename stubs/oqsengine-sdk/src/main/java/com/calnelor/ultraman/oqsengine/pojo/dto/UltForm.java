/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** A form's settings: its code, name and the settings of its fields. */
@Data
public class UltForm {
    private Long id;
    private String code;
    private String name;
    private List<Map<String, Object>> setting;
}
