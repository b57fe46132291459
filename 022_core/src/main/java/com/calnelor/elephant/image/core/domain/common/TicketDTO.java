/*
 * Ticket extended with a label code and label name; Lombok @Data generates their accessors.
 */
package com.calnelor.elephant.image.core.domain.common;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Ticket;

import lombok.Data;

@Data
public class TicketDTO extends Ticket {

    /**
     * 发票标签
     */
    private String ticketLabel;

    /**
     * 发票标签名称
     */
    private String ticketLabelName;


}
