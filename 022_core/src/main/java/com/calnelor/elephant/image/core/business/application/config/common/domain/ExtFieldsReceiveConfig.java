package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

/** The extension fields an entity receives: the entity code and its field mappings. */
@Data
public class ExtFieldsReceiveConfig implements Serializable {
    private String entity;
    private List<ExtFieldsMapping> mappings;
}
