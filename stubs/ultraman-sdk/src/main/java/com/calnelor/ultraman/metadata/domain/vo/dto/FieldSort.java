// Stand-in for the entity-engine SDK com.calnelor.ultraman.metadata (not served).
package com.calnelor.ultraman.metadata.domain.vo.dto;

import lombok.Data;

/** Ordering by field; order is asc or desc. */
@Data
public class FieldSort {
    private String field;
    private String order;
}
