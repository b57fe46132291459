/*
 * Serializable holder of three strings, whose getters, setters, equals, hashCode and toString are
 * generated by Lombok's @Data.
 */
package com.calnelor.elephant.image.core.business.application.collect.bill.domain;

import java.io.Serializable;
import lombok.Data;

@Data
public class BillTypeConfig implements Serializable {
    private String boCode;

    private String boName;

    private String remark;
}
