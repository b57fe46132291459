/*
 * Mutable invoice record carrying ids, tax numbers, tenant ids and codes, a flag, a source and
 * extra map content; Lombok generates accessors, toString, equals and hashCode.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain;

import java.util.List;
import java.util.Map;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
@EqualsAndHashCode
public class UltramanSpecialInvoiceDTO {


    private String invoiceId;


    private String invoiceNo;


    private String invoiceCode;


    private String allElectricInvoiceNo;


    private String sellerTaxNo;


    private String purchaserTaxNo;


    private String sellerTenantId;


    private String purchaserTenantId;


    private String sellerTenantCode;


    private String purchaserTenantCode;


    private String specialInvoiceFlag;


    private String source;


    /**
     * Stays null until set; the map values are untyped Objects, so readers must cast them.
     */
    private List<Map<String, Object>> specialAdditionContent;


}
