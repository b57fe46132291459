/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service.core;

import lombok.Data;

/** How queries run; legacy queries read related fields the old way (the in-process store reads both alike). */
@Data
public class ExecutionConfig {
    private Boolean legacy = false;
}
