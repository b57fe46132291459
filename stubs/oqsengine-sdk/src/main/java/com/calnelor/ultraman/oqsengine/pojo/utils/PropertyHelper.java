/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.utils;

public class PropertyHelper {

    public static String generateRelatedFieldName(String relationName, String fieldName) {
        return relationName + "." + fieldName;
    }
}
