package com.calnelor.elephant.image.client.model;

import lombok.Data;

@Data
public class TicketDTO {
    private String ticketCode;
    private String ticketLabel;
}
