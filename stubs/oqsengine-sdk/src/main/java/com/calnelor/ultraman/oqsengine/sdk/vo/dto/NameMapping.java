/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import lombok.Data;

/** A column code and its title in exported files. */
@Data
public class NameMapping {
    private String code;
    private String text;
}
