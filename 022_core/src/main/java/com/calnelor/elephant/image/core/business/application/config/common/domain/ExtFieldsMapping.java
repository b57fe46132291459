package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import lombok.Data;

/**
 * One mapping of received extension fields: orgField of the source to sourField of the result,
 * through an optional SpEL expression.
 */
@Data
public class ExtFieldsMapping implements Serializable {
    private String orgField;
    /**
     * Renaming this field changes its getter and its serialized name.
     */
    private String sourField;
    private String expression;
}
