package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

/**
 * One configured query item of a bill status group: a condition ("field": field, conditionOp, value)
 * or an ordering ("sort": field, orderBy).
 */
@Data
public class GroupCondition implements Serializable {
    private String type;
    private String field;
    private String conditionOp;
    /**
     * Values are kept as strings in a list, whatever the field's type.
     */
    private List<String> value;
    private String orderBy;
}
