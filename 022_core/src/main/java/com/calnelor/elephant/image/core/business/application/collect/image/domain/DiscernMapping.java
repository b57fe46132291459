/*
 * Serializable data holder, with Lombok-generated accessors, equals, hashCode and toString, that
 * pairs mapping identifiers with a list of field-level items.
 */
package com.calnelor.elephant.image.core.business.application.collect.image.domain;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class DiscernMapping implements Serializable {

    private String entityCode;
    private String mappingName;
    private String imageType;
    private String documentType;

    private List<Item> items;

    /**
     * Non-static inner class, so each Item needs an enclosing DiscernMapping instance to be
     * created.
     */
    @Data
    public class Item implements Serializable {
        private String srcField;
        private String entityField;
        private String expression;
        private String defaultValue;
        private String mappingEntityCode;
    }
}
