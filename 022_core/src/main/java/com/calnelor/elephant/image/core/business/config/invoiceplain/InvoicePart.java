/*
 * Marks whether an InvoiceFormat column belongs to the main invoice section or its details.
 */
package com.calnelor.elephant.image.core.business.config.invoiceplain;

public enum  InvoicePart {
    MAIN,
    DETAILS
}
