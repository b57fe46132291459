/*
 * Describes one entity field by key, display name, type and dictionary id.
 */
package com.calnelor.elephant.image.client.model;

import lombok.Data;

@Data
public class EntityFieldDTO {
    private String field;
    private String name;
    private String type;
    private String dictId;
}
