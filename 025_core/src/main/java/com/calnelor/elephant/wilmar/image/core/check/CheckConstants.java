/*
 * Constant keys naming bill checks, ticket checks and a ticket purchase-sale relation check; each
 * value repeats its constant's name in camel case.
 */
package com.calnelor.elephant.wilmar.image.core.check;

public interface CheckConstants {

    String PURCHASE_BILL_CHECK = "purchaseBillCheck";
    String BANK_BILL_CHECK = "bankBillCheck";
    String OTHER_BILL_CHECK = "otherBillCheck";
    String EXPENSES_BILL_CHECK = "expensesBillCheck";

    String PURCHASE_TICKET_CHECK = "purchaseTicketCheck";
    String BANK_TICKET_CHECK = "bankTicketCheck";
    String EXPENSES_TICKET_CHECK = "expensesTicketCheck";

    String TICKET_PURCHASE_SALE_REL_CHECK = "ticketPurchaseSaleRelCheck";
}
