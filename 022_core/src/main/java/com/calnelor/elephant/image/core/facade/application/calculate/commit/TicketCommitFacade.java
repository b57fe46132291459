/*
 * Declares ticket submission operations, each taking a TicketCommitDto: manual commit, automatic
 * commit and cancellation.
 */
package com.calnelor.elephant.image.core.facade.application.calculate.commit;

import com.calnelor.elephant.image.core.facade.dto.commit.SubmitCancelResponseDto;
import com.calnelor.elephant.image.core.facade.dto.commit.TicketCommitDto;

public interface TicketCommitFacade {

    void commitTicket(TicketCommitDto ticketCommitDto);

    void autoCommitTicket(TicketCommitDto ticketCommitDto);

    /**
     * Unlike both commit methods, cancellation returns a result.
     */
    SubmitCancelResponseDto commitCancel(TicketCommitDto ticketCommitDto);
}
