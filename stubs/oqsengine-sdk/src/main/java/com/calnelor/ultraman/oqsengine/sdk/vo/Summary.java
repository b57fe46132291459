/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo;

import lombok.Data;

@Data
public class Summary {
    private int total;
}
