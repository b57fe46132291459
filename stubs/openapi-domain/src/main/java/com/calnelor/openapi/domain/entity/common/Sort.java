// Stand-in for the open API domain library (com.calnelor.openapi.domain), which is not served.
package com.calnelor.openapi.domain.entity.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Ordering of a batch query by field, "asc" or "desc". */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Sort {
    private String field;
    private String order;
}
