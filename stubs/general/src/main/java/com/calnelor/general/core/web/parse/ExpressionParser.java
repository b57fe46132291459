// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.core.web.parse;

import java.util.Map;

/** Renders a template with the given values. */
public interface ExpressionParser {
    String parse(String template, Map<String, Object> data);
}
