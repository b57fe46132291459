/*
 * Holds a code, a type and an untyped param. The builder defaults paging to page -1 with page size
 * 10.
 */
package com.calnelor.elephant.basecommon.system.bireport;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true)
public class BiApplyRequest {
    private String code;
    private String type;
    private Object param;
    @Builder.Default
    private int curPage = -1;
    @Builder.Default
    private int curPageSize = 10;
}
