/*
 * Request that carries a list of image ids, with accessors generated by Lombok @Data.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;

@Data
public class DeleteBackTicketsRequest extends BaseRequest {
    private List<Long> imageIds;
}
