/*
 * Declares bill-scoped ticket operations; every method takes a bill id, tenant code and operator
 * and returns void, so callers see outcomes only through what an implementation changes.
 */
package com.calnelor.elephant.image.core.domain.collaboration;

import java.util.List;

/**
 * Tickets are passed by number, id list or single id. Argument order differs between methods, such
 * as billNo before ticketNo in syncBillAndTickets but after it in reCheckBillTicketAsync, so
 * adjacent Strings are easy to swap.
 */
public interface CooperationService {

    /**
     * sync bill and tickets
     */
    void syncBillAndTickets(final Long billId, final String tenantCode, final String billNo,
                            final String ticketNo, final String operator);

    /**
     * sync tickets
     */
    void syncTickets(final Long billId, final String tenantCode, final List<Long> ticketIds,
                    final String operator);


    /**
     * sync ticket
     */
    void syncTicket(final Long billId, final String tenantCode, final Long ticketId,
                             final String operator);

    /**
     * recheck exception ticket
     */
    void reCheckBillTicketAsync(final Long billId, final String tenantCode, final String ticketNo,
                                final String billNo,final String operator);

    /**
     * check exception ticket
     */
    void checkTicketExceWarnAsync(final String ticketNo, final Long billId,
                                           final String tenantCode, final String operator);

}
