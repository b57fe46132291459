/*
 * Holds a serial date, settlement number and serial number, each read and written through a plain
 * getter and setter with no trimming or checks.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;

public class TicketSerialNumberEntity extends BaseEntity{
    /**
     * Kept as an Integer, so it can be null; its format is not checked.
     */
    @Description(value = "流水号日期")
    private Integer serialDate;
    @Description(value = "结算单号")
    private String settlementNo;
    @Description(value = "流水号")
    private String serialNumber;

    public Integer getSerialDate() {
        return serialDate;
    }

    public void setSerialDate(Integer serialDate) {
        this.serialDate = serialDate;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSettlementNo() {
        return settlementNo;
    }

    public void setSettlementNo(String settlementNo) {
        this.settlementNo = settlementNo;
    }
}
