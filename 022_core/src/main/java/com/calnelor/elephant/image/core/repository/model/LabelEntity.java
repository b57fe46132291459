package com.calnelor.elephant.image.core.repository.model;

import lombok.Data;

/**
 * Row of the entity-engine object label.
 */
@Data
public class LabelEntity extends BaseEntity {
    private String labelName;
    /**
     * Integer flag; the Lombok setter accepts null.
     */
    private Integer enable;


}
