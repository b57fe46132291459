/*
 * Collects the JSON field names, file suffix and separator shared by ticket code, such as invoice
 * and flight main and detail keys, status and tax fields, and organisation and tenant fields.
 */
package com.calnelor.elephant.image.core.business.consts;

/**
 * 票相关常量
 */
public interface VerifyConstants {

    String STATUS = "status";

    String RED_FLAG = "redFlag";

    String TAX_RATE = "taxRate";

    /**
     * This name is in snake case, unlike the others, so it matches a field named ticket_id
     * exactly.
     */
    String DETAIL_TICKET_ID = "ticket_id";

    String INVOICE_MAIN = "invoiceMain";

    String INVOICE_DETAILS = "invoiceDetails";

    String FLIGHT_MAIN = "flightMain";

    String FLIGHT_ITEMS = "flightItems";

    String DETAIL_SUFFIX = "Detail";

    String OFD = ".ofd";

    String SIGN_COMMA = ",";

    String ORG_ID = "orgId";

    String ORG_CODE = "orgCode";

    String ORG_NAME = "orgName";

    String TENANT_ID = "tenantId";

    String TAX_NUM = "taxNum";

    String INVOICE_NO = "invoiceNo";

    String INVOICE_TYPE = "invoiceType";
}
