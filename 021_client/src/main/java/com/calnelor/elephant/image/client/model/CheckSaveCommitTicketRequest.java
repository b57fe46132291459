/*
 * Ticket save or commit request that links sub and parent ticket ids to new and old ticket codes.
 * The form data travels as one raw String.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class CheckSaveCommitTicketRequest extends BaseRequest {
    private Long subTicketId;
    private String ticketCode;
    private Long parTicketId;
    private String oldTicketCode;
    private String formData;

}
