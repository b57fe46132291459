/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import lombok.Data;

/** order: "asc" or "desc". */
@Data
public class FieldSort {
    private String field;
    private String order;
}
