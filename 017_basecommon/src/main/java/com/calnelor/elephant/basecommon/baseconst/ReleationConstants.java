/*
 * Holds the relation names between entities, each usually paired with an id path made by appending
 * ".id", so billOTMImage becomes billOTMImage.id.
 */
package com.calnelor.elephant.basecommon.baseconst;

/**
 * 实体关联类
 */
public interface ReleationConstants {
    /**Bill->image(一对多)*/
    String BILL_OTM_IMAGE = "billOTMImage";
    /**
     * Per the comments above each pair, OTM marks a one-to-many relation and OTO a one-to-one
     * relation.
     */
    String BILL_OTM_IMAGE_ID = "billOTMImage.id";
    /**Bill->ticket(一对多)*/
    String BILL_OTM_TICKET = "billOTMTicket";
    String BILL_OTM_TICKET_ID = "billOTMTicket.id";
    /**Bill->image(一对一)*/
    String BILL_OTO_IMAGE = "billOTOImage";
    String BILL_OTO_IMAGE_ID = "billOTOImage.id";
    /**Bill->bill_exception(一对一)*/
    String BILL_OTO_EXCEPTION = "billException";
    String BILL_OTO_EXCEPTION_ID = "billException.id";
    /**Bill->bill_warning(一对一)*/
    String BILL_OTO_WARNING = "billWarning";
    String BILL_OTO_WARNING_ID = "billWarning.id";
    /**Ticket->ticket_exception(一对一)*/
    String TICKET_OTO_EXCEPTION = "ticketException";
    String TICKET_OTO_EXCEPTION_ID = "ticketException.id";
    /**Ticket->ticket_warning(一对一)*/
    String TICKET_OTO_WARNING = "ticketWarning";
    String TICKET_OTO_WARNING_ID = "ticketWarning.id";
    /**Image->ticket(一对多)*/
    String IMAGE_OTM_TICKET = "imageOTMTicket";
    String IMAGE_OTM_TICKET_ID = "imageOTMTicket.id";
    /**ImageFile->image(一对多)*/
    String IMAGE_FILE_OTM_IMAGE_ID = "imageFileOTMImage.id";
    /**Ticket->ticket(一对多)*/
    String TICKET_OTM_TICKET = "ticketOTMTicket";
    String TICKET_OTM_TICKET_ID = "ticketOTMTicket.id";

    /**
     * The label relations follow the same pattern of a name plus ".id".
     */
    String TICKET_LABEL = "ticketLabel";
    String TICKET_LABEL_ID = "ticketLabel.id";

    String SYSTEM_LABEL = "systemLabel";
    String SYSTEM_LABEL_ID = "systemLabel.id";
}
