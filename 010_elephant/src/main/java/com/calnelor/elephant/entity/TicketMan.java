package com.calnelor.elephant.entity;

import lombok.Data;

/**
 * Row of table ticket_man.
 */
@Data
public class TicketMan {
    private Long id;
}
