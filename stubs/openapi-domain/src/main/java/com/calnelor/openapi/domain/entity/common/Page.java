// Stand-in for the open API domain library (com.calnelor.openapi.domain), which is not served.
package com.calnelor.openapi.domain.entity.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A page of a batch query: page number from 1 and page size. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Page {
    private Integer pageNo;
    private Integer pageSize;
}
