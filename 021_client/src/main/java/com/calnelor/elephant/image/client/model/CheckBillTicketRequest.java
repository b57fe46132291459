/*
 * Ticket check request whose Integer handleType sits beside the bill, image, hang type, hang
 * reason and back reason it applies to.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class CheckBillTicketRequest extends BaseRequest {
    private Integer handleType;
    private String billCode;
    private Long imageId;
    private Integer hangType;
    private String hangReason;
    private String backReason;

}
