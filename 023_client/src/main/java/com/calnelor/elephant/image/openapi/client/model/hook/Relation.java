/*
 * Builds the per-bill result entry: either one Invoice with a null image ID carrying a given
 * message, or one Invoice per supplied invoice, each marked "成功".
 */
package com.calnelor.elephant.image.openapi.client.model.hook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Relation implements Serializable {
    private String billCode;

    private List<Invoice> invoices = new ArrayList<>();

    public Relation(String billCode, String message) {
        this.billCode = billCode;
        invoices.add(new Invoice(null, message));
    }

    public Relation(String billCode, List<BillAndInvoiceHookRelationInvoiceParamDTO> invoices) {
        this.billCode = billCode;
        // The parameter shadows the field, so entries go to this.invoices; a null list would throw
        // here.
        invoices.forEach(invoice -> {
            this.invoices.add(new Invoice(invoice.getImageId(), "成功"));
        });
    }

}
