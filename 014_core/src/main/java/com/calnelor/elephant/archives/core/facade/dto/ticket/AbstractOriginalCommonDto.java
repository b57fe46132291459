/*
 * Abstract base for ticket DTOs that implement VoucherBaseDto; Lombok @Data generates getters,
 * setters, equals, hashCode and toString for all the fields below.
 */
package com.calnelor.elephant.archives.core.facade.dto.ticket;

import com.calnelor.elephant.archives.core.facade.dto.voucher.VoucherBaseDto;

import lombok.Data;

@Data
public abstract class AbstractOriginalCommonDto implements VoucherBaseDto {
    /**
     * These fields have no access modifier, so they are package-private, and code outside the
     * package reaches them through the generated accessors.
     */
    Integer businessType;
    Integer warningFlag;
    Integer exceptionFlag;
    String exceptionInfo;
    Long amountWithoutTax;
    Long taxAmount;
    Long amountWithTax;
    Integer borrowStatus;
    String invoiceCode;
    String invoiceNo;
    Integer loseFlag;
    Integer materialStatus;
    Integer sensitiveFlag;
    String originalFile;
    String imgUrl;
    String companyCode;
    String companyName;
}
