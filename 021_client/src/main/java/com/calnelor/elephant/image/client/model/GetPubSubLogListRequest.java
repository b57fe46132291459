package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.PageRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Page of pub/sub log rows; each filter that is set must match the row's value.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GetPubSubLogListRequest extends PageRequest {
    private String number;
    private String requestName;
    private Integer type;
    /**
     * This is an Integer rather than a boolean, so null leaves the filter unset while 0 still
     * filters.
     */
    private Integer isSuccessful;
}
