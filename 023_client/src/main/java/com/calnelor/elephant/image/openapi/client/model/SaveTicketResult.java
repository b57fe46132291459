/*
 * Holds the result of a ticket save as two lists, successful and failed tickets, each behind a
 * plain getter and setter; the lists are neither created nor copied here, so they stay null until
 * set and are shared with the caller.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;
import java.util.List;

public class SaveTicketResult implements Serializable {

    /**
     * Package-private, so other classes in this package can reach these without the accessors.
     */
    List<SaveSuccessfulTicketResultObj> saveSuccessfulTicketResultObjs;
    List<SaveFailedTicketResultObj> saveFailedTicketResultObjs;

    public List<SaveSuccessfulTicketResultObj> getSaveSuccessfulTicketResultObjs() {
        return saveSuccessfulTicketResultObjs;
    }

    public void setSaveSuccessfulTicketResultObjs(List<SaveSuccessfulTicketResultObj> saveSuccessfulTicketResultObjs) {
        this.saveSuccessfulTicketResultObjs = saveSuccessfulTicketResultObjs;
    }

    public List<SaveFailedTicketResultObj> getSaveFailedTicketResultObjs() {
        return saveFailedTicketResultObjs;
    }

    public void setSaveFailedTicketResultObjs(List<SaveFailedTicketResultObj> saveFailedTicketResultObjs) {
        this.saveFailedTicketResultObjs = saveFailedTicketResultObjs;
    }
}
