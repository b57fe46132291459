/*
 * Serializable holder pairing a count with a list of tickets, with Lombok generating accessors, a
 * builder, equality and string output.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.imagesaas.entity.Ticket;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

@Getter
@Setter
@Builder
@EqualsAndHashCode
@ToString
public class BackTicketsBean implements Serializable {
    /**
     * Set independently of tickets; nothing here keeps it equal to the list size.
     */
    private long total;
    private List<Ticket> tickets;
}
