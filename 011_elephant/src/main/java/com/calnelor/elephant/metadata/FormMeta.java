/*
 * Groups form identifiers as nested interfaces, each with a static code() giving a machine key and
 * a static name() giving the Chinese display label. In every entry the code is the interface name
 * with its first letter lowercased; for example, TicketTaxi.code() returns ticketTaxi. Static
 * interface methods are not inherited, so callers must qualify them, as in
 * FormMeta.TicketTaxi.code(), and implementing one of these interfaces gains nothing.
 */
package com.calnelor.elephant.metadata;

/**
 * Holds no fields or instances and only serves as a namespace for the nested interfaces.
 */
public class FormMeta {

    public interface ScanDetail {

        static String code() {
            return "scanDetail";
        }

        static String name() {
            return "影像详情";
        }

    }

    /**
     * Shares the label 识别规则 with PageMeta.DiscernRule while the codes differ, so match entries by
     * code rather than by name.
     */
    public interface ConfigDataMapping {

        static String code() {
            return "configDataMapping";
        }

        static String name() {
            return "识别规则";
        }

    }

    public interface TicketInvoice {

        static String code() {
            return "ticketInvoice";
        }

        static String name() {
            return "增值税发票";
        }

    }

    public interface TicketMany {

        static String code() {
            return "ticketMany";
        }

        static String name() {
            return "多票";
        }

    }

    public interface TicketForm {

        static String code() {
            return "ticketForm";
        }

        static String name() {
            return "形式发票";
        }

    }

    public interface TicketTaxi {

        static String code() {
            return "ticketTaxi";
        }

        static String name() {
            return "出租车";
        }

    }

    public interface TicketTrain {

        static String code() {
            return "ticketTrain";
        }

        static String name() {
            return "火车票";
        }

    }

    public interface TicketPlane {

        static String code() {
            return "ticketPlane";
        }

        static String name() {
            return "飞机票";
        }

    }

    public interface TicketQuota {

        static String code() {
            return "ticketQuota";
        }

        static String name() {
            return "定额发票";
        }

    }

    public interface TicketBus {

        static String code() {
            return "ticketBus";
        }

        static String name() {
            return "公交车车票";
        }

    }

    public interface TicketToll {

        static String code() {
            return "ticketToll";
        }

        static String name() {
            return "过路费发票";
        }

    }

    /**
     * The label equals the description of InvoiceType.VS, but this code, ticketUsedCar, is not an
     * InvoiceType code, so InvoiceType.fromCode returns null for it.
     */
    public interface TicketUsedCar {

        static String code() {
            return "ticketUsedCar";
        }

        static String name() {
            return "二手车发票";
        }

    }

    public interface OpenOrder {

        static String code() {
            return "openOrder";
        }

        static String name() {
            return "拆单";
        }

    }

    public interface TicketOther {

        static String code() {
            return "ticketOther";
        }

        static String name() {
            return "普通发票";
        }

    }

    public interface TicketSalesList {

        static String code() {
            return "ticketSalesList";
        }

        static String name() {
            return "销货清单";
        }

    }

    /**
     * Also shares its label with InvoiceType.IM. The two code spaces are separate, and neither
     * fromCode nor this code() converts between them.
     */
    public interface TicketMachine {

        static String code() {
            return "ticketMachine";
        }

        static String name() {
            return "通用机打发票";
        }

    }

    public interface TicketAttachment {

        static String code() {
            return "ticketAttachment";
        }

        static String name() {
            return "附件";
        }

    }

}
