/*
 * Adds a map of extra values, keyed by string, to TicketInvoice. Lombok equality also compares the
 * inherited fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephantarchives.entity.TicketInvoice;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * TicketInvoiceEntity
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TicketInvoiceEntity extends TicketInvoice implements BaseEntity {
    private Map<String, Object> ext;
}
