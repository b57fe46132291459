/*
 * Read-only holder, created through its Lombok builder, that identifies a ticket by tenant code,
 * id, code and source; despite its name it does not extend Throwable, so it cannot be thrown.
 */
package com.calnelor.elephant.image.core.facade.application.collect.ticket.pl;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CheckTicketException {

    private String tenantCode;

    /**
     * Primitive long, so if the builder never sets an id it reads as 0 rather than null.
     */
    private long ticketId;

    private String ticketCode;

    private String source;
}
