/*
 * Describes one invoice column: its name, whether it belongs to the main part or the details, its
 * value type and a length limit.
 */
package com.calnelor.elephant.image.core.business.config.invoiceplain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceFormat {
    private String column;
    private InvoicePart part;
    private InvoiceColumnType type;
    private int limitLength;
}
