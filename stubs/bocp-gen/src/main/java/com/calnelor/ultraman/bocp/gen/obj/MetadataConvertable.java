// Stand-in for the generator runtime com.calnelor.ultraman.bocp.gen (not served).
package com.calnelor.ultraman.bocp.gen.obj;

import java.util.Map;

/**
 * A generated entity that turns itself into the map of field codes to values the entity engine takes.
 */
public interface MetadataConvertable {
    Map<String, Object> toOQSMap();
}
