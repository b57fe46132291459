/*
 * Serializable settings bean with Lombok-generated accessors: two string-list filters and six
 * boolean flags whose defaults come from the field initialisers.
 */
package com.calnelor.elephant.image.core.business.application.collect.compare.domain;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class CompareConfig implements Serializable {

    /**
     * Stays null unless set, as no empty-list default exists.
     */
    private List<String> syncBillDataStatus;

    private List<String> syncTicketInvoiceType;

    private boolean delCompareBill = true;

    private boolean autoComparePass = false;

    private boolean autoCompareFail = false;

    private boolean includeVoid = true;

    private boolean includeRed = true;

    private boolean ignoreSheet = false;


}
