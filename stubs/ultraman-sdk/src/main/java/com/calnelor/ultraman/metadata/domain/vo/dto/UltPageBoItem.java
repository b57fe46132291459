// Stand-in for the entity-engine SDK com.calnelor.ultraman.metadata (not served).
package com.calnelor.ultraman.metadata.domain.vo.dto;

import lombok.Data;

/** An entity class shown on a page, as the page settings service lists it. */
@Data
public class UltPageBoItem {
    private String boCode;
    private String boName;
    private String remark;
}
