/*
 * Request body carrying the ticket ids to edit together and the field values to apply to them.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import java.util.List;
import java.util.Map;

import lombok.Data;

@ApiModel(description = "批量编辑")
@Data
public class BatchEditRequest extends BaseRequest {

    private List<Long> ticketIds;


    /**
     * Keys are strings and values are untyped Objects.
     */
    private Map<String, Object> editContents;
}
