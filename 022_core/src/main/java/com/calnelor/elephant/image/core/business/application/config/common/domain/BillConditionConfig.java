/*
 * Ties a page code to a list of field groups, each pairing a status with its conditions.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class BillConditionConfig implements Serializable {
    private String pageCode;
    private List<BillFieldGroup> fieldGroups;
}
