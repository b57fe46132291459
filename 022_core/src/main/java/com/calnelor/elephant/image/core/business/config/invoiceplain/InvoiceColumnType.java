/*
 * Value kinds an invoice column can hold, used by the InvoiceFormat type field.
 */
package com.calnelor.elephant.image.core.business.config.invoiceplain;

public enum InvoiceColumnType {

    STRING,
    INT,
    DOUBLE,
    BIGDECIMAL
}
