/*
 * Serializable bean with one switch for the bill code existence check; because it is a primitive
 * boolean, it defaults to false.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class CheckBillCodeExistConfig implements Serializable {

    /**
     * 是否启动校验
     */
    private boolean enable;

}
