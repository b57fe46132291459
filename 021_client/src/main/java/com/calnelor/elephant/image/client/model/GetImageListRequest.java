/*
 * Image list query for one bill that carries its own page number and size and filters by exception
 * status, ticket type and page code.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class GetImageListRequest extends BaseRequest {
    private String billCode;
    private Integer exceptionStatus;
    private Integer pageNo;
    private Integer pageSize;
    private String ticketType;
    private String pageCode;
}
