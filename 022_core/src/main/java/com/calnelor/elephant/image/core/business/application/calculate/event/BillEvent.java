/*
 * Base bill event holding tenant id and bill code; subclasses extend its builder.
 */
package com.calnelor.elephant.image.core.business.application.calculate.event;

import lombok.Data;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
public class BillEvent {

    private Long tenantId;

    private String billCode;
}
