/*
 * Holds a batch-number rule as an Integer length array plus a string auto-increment flag.
 */
package com.calnelor.elephant.image.client.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BatchNumberRuleDefineDTO {

    private Integer[] length;

    private String autoIncrement;

    public boolean autoIncrementAble() {
        // Only exactly "1" enables it; null or any other text gives false.
        return "1".equals(autoIncrement);
    }
}
