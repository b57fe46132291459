/*
 * Request for ticket lists, giving a type, bill codes, an image id and a page code.
 */
package com.calnelor.elephant.wilmar.image.core.expand.bean;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

@Data
public class GetTicketListRequestBean extends BaseRequest {
    private Integer type;
    private List<String> billCodes;
    private Long imageId;
    private String pageCode;
}
