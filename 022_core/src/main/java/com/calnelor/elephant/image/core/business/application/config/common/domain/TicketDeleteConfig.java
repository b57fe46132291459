package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import lombok.Data;

/** A rule against deleting tickets: a SpEL expression that, when true, blocks the delete with message. */
@Data
public class TicketDeleteConfig implements Serializable {
    /**
     * Note the sense: true blocks the delete, and false lets it go on.
     */
    private String notDeleteExpression;
    private String message;
}
