/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A relation of an entity class: its name (code), type (see FieldLikeRelationType) and the related class. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Relation {
    private String name;
    private String relationType;
    private String entityClassName;
}
