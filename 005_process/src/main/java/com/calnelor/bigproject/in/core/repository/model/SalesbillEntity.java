/*
 * Maps one salesbill row, with the seller and the purchaser each given by number and tax number.
 * Its Integer states read null when the store holds none.
 */
package com.calnelor.bigproject.in.core.repository.model;

import lombok.Data;

/** 结算单 (entity salesbill). */
@Data
public class SalesbillEntity {
    private Long id;
    private String salesbillNo;
    private String salesbillType;
    private Integer status;
    private Integer auditStatus;
    private Integer cooperateFlag;
    private Integer configurationMethod;
    private Integer configurationStatus;
    private String sellerNo;
    private String sellerTaxNo;
    private String purchaserNo;
    private String purchaserTaxNo;
}
