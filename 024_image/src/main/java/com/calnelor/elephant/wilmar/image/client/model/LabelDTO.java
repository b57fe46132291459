/*
 * Lombok bean with a label id, a label name and an Integer enable flag.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import lombok.Data;

@Data
public class LabelDTO {
    private Long id;
    private String labelName;
    private Integer enable;
}
