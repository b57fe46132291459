/*
 * One entity in a commit request, known only by its bill code.
 */
package com.calnelor.elephant.wilmar.image.core.expand.bean;

import lombok.Data;

@Data
public class EntityObj {
    private String billCode;
}
