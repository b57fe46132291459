/*
 * Serializable holder for one relation row: its id, the related record's id, type and tag.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation;

import java.io.Serializable;

import lombok.Data;

@Data
public class RelationDTO implements Serializable {
    private Long id;
    private Long relationId;
    private String relType;
    private String relTag;
}
