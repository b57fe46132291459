/*
 * Exposes escapeJson to Jet templates as an extension method, for embedding text inside JSON
 * string literals.
 */
package com.calnelor.elephant.image.core.business.util;

import jetbrick.template.JetAnnotations;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

@JetAnnotations.Methods
public class JetMethods {

    /**
     * escape json.
     *
     * @param str string
     * @return String.
     */
    public static String escapeJson(String str) {
        // Null, empty or whitespace-only input yields null rather than an empty string.
        if (StringUtils.isBlank(str)) {
            return null;
        }
        try {
            return StringEscapeUtils.escapeJson(str);
        } catch (Exception e) {
            return str;
        }
    }

}
