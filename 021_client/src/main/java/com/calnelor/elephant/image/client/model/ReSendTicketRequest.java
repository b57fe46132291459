/*
 * Request listing the image ids whose tickets are sent again.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;

@Data
public class ReSendTicketRequest extends BaseRequest {
    private List<Long> imageIds;
}
