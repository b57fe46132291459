/*
 * Ticket list query by Integer type, with bill codes, a single image id and a page code.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

@Data
public class GetTicketListRequest extends BaseRequest {
    private Integer type;
    private List<String> billCodes;
    private Long imageId;
    private String pageCode;

}
