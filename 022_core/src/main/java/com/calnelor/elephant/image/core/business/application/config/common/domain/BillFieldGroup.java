/*
 * Pairs one status code and value with its list of conditions; Lombok supplies accessors and
 * equality.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class BillFieldGroup implements Serializable {
    private String statusCode;
    private String statusValue;
    private List<GroupCondition> conditions;
}
