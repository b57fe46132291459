/*
 * Ticket data types, each mapping a camel-case object code to its display name, from VAT invoices
 * to sales lists and attachments.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

import java.util.stream.Stream;

/**
 * 票据数据类型
 */
public enum TicketDataTypeEnum {
    TICKET_INVOICE("ticketInvoice", "增值税发票"),
    TICKET_MACHINE("ticketMachine", "机打发票"),
    TICKET_TRAIN("ticketTrain", "火车票"),
    TICKET_PLANE("ticketPlane", "飞机行程单"),
    TICKET_TAXI("ticketTaxi", "出租车票"),
    TICKET_BUS("ticketBus", "客运汽车票"),
    TICKET_TOLL("ticketToll", "过路费发票"),
    TICKET_QUOTA("ticketQuota", "定额发票"),
    TICKET_VEHICLE("ticketVehicle", "机动车销售发票"),
    TICKET_USED_CAR("ticketUsedCar", "二手车发票"),
    TICKET_SALES_LIST("ticketSalesList", "销货清单"),
    /**
     * The constant name differs from the others, but its code is the same ticketAttachment string
     * used by EntityEnum and InvoiceTypeEnum.
     */
    F_ATTACHMENT("ticketAttachment", "附件");

    private String code;
    private String name;

    TicketDataTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static TicketDataTypeEnum fromCode(String code) {
        // Exact, case-sensitive match on the object code; null or unknown codes return null.
        return Stream.of(TicketDataTypeEnum.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
