package com.calnelor.elephant.image.core.business.application.collect.batch.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/** Who asks to enable the collect flow: the tenant whose config is read and the user it must list. */
@Data
@Accessors(chain = true)
public class EnableFlowContext {
    /**
     * Chained setters return this, so a context can be built in one expression.
     */
    private Long tenantId;
    private Long userId;
}
