/*
 * Pairs a resource code with its display name through Lombok accessors; Fields lists both property
 * names as strings.
 */
package com.calnelor.tenant.security.autoscan.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class ResourceItem {
    String resourceCode;
    String resourceName;

    public static final class Fields {
        public static final String resourceCode = "resourceCode";
        public static final String resourceName = "resourceName";

        private Fields() {
        }
    }
}
