/*
 * Holds string names shared across the program. SYSTEM_FIELDS lists snake_case column names; the
 * other constants are camelCase entity names grouped as configuration, labels, logistics, bills,
 * tickets, files and logs. As interface fields they are all implicitly public, static and final,
 * and implementers or static imports can use them unqualified.
 */
package com.calnelor.elephant.basecommon.enums;

import java.util.Arrays;
import java.util.List;

/**
 * @Description EO规则
 */

public interface EntityConstant {

    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throws
     * UnsupportedOperationException. Unlike the other constants, these are snake_case column names
     * rather than camelCase entity names.
     */
    List<String> SYSTEM_FIELDS = Arrays.asList("id", "tenant_id", "create_time", "update_time", "create_user_id", "update_user_id", "create_user_name", "update_user_name", "delete_flag", "tenant_code");
    String IMAGE = "image";
    String IMAGE_COPY = "imageCopy";
    String CONFIG_DATA_MAPPING = "configDataMapping";
    String CONFIG_DATA_MAPPING_ITEM = "configDataMappingItem";
    String CONFIG_BILL_TICKET_REL = "configBillTicketRel";
    /**
     * The value is the plural configSettings; lookups compare the string, not the constant's name.
     */
    String CONFIG_SETTING = "configSettings";
    String CONFIG_DICTIONARY = "configDictionary";
    String LABEL = "label";
    String LOGISTICS = "logistics";
    String LOGISTICS_POSTCODE = "logisticsPostcode";
    /**
     * The generic bill name comes first, followed by each specific bill kind and then the bill
     * exception and warning names.
     */
    String BASE_BILL = "baseBill";
    String TRAVEL_EXPENSE_BILL = "travelExpenseBill";
    String SALES_BILL = "salesBill";
    String PUBLIC_BILL = "publicBill";
    String PRIVATE_BILL = "privateBill";
    String PURCHASE_BILL = "purchaseBill";
    String BANK_BILL = "bankBill";
    String OTHER_BILL = "otherBill";
    String EXPENSES_BILL = "expensesBill";
    String BILL_EXCEPTION = "billException";
    String BILL_WARNING = "billWarning";
    /**
     * The generic ticket name comes first, followed by each ticket kind and its detail, attachment
     * and source names.
     */
    String TICKET = "ticket";
    String TICKET_INVOICE = "ticketInvoice";
    String TICKET_INVOICE_DETAIL = "ticketInvoiceDetail";
    String TICKET_TRAIN = "ticketTrain";
    String TICKET_MANY = "ticketMany";
    String TICKET_ATTACHMENT = "ticketAttachment";
    String TICKET_TAXI = "ticketTaxi";
    String TICKET_QUOTA = "ticketQuota";
    String TICKET_PLANE = "ticketPlane";
    String TICKET_PLANE_DETAIL = "ticketPlaneDetail";
    String TICKET_BUS = "ticketBus";
    String TICKET_TOLL = "ticketToll";
    /**
     * The value is ticketUsedCar, which differs from the constant's name, so matching must use
     * this string.
     */
    String TICKET_USER_CAR = "ticketUsedCar";
    String TICKET_FORM = "ticketForm";
    String TICKET_OTHER = "ticketOther";
    String TICKET_SALES_LIST = "ticketSalesList";
    String TICKET_SOURCE_FILE = "ticketSourceFile";
    String TICKET_MACHINE = "ticketMachine";
    String TICKET_MACHINE_DETAIL = "ticketMachineDetail";
    String TICKET_EXCEPTION = "ticketException";
    String TICKET_WARNING = "ticketWarning";
    /**
     * Names the link and reuse records that join bills and tickets, as opposed to either side
     * alone.
     */
    String BILL_TICKET_RELATION = "billTicketRelation";
    String BILL_TICKET_REUSE = "billTicketReuse";
    String RECEIVE_FILES = "receiveFiles";
    String BACK_LOG = "backLog";
    String OPERATION_LOG = "operationLog";
    String SYSTEM_LABEL = "systemLabel";
    String SYSTEM_LABELS_HISTORY = "systemLabelsHistory";
}
