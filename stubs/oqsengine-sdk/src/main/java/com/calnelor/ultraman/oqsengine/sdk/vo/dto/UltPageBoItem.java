/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import lombok.Data;

/** An entity class shown on a page. */
@Data
public class UltPageBoItem {
    private String boCode;
    private String boName;
}
