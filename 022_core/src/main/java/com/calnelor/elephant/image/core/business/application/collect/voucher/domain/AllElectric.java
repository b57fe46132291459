/*
 * Lombok data holder pairing an invoice number with its voucher.
 */
package com.calnelor.elephant.image.core.business.application.collect.voucher.domain;

import lombok.Data;

@Data
public class AllElectric{
    private String invoiceNo;
    private AllElectricVoucher voucher;

}
