package com.calnelor.elephant.image.core.repository.model;

import lombok.Data;

/**
 * Row of the entity-engine object labelRel.
 */
@Data
public class LabelRelEntity extends BaseEntity {
}
