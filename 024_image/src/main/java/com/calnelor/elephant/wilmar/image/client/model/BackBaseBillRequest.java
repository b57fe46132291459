/*
 * Request for BaseBillApi.backBaseBill, adding bill codes, a numeric reason and a remark to
 * BaseRequest.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ApiModel(description = "单据退回接口")
@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class BackBaseBillRequest extends BaseRequest {

    /**
     * Starts as an empty list, so a new instance never exposes null here unless a setter puts it
     * there.
     */
    private List<String> billCodes = new ArrayList<>();
    private Integer backReason;
    private String backRemark;

}
