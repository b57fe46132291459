/*
 * Request that attaches the listed image ids to a bill under a parent image id.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

@Data
public class HookTicketRequest extends BaseRequest {
    private String billCode;
    private List<Long> imageIds;
    private Long parentImageId;

}
