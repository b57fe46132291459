/*
 * Label entry that holds both an id and a labelId, plus a name and an Integer enable flag.
 */
package com.calnelor.elephant.image.client.model;

import lombok.Data;

@Data
public class LabelDTO {
    private Long id;
    private String labelName;
    private Integer enable;
    private Long labelId;
}
