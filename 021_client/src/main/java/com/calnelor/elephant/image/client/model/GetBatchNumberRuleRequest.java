/*
 * Request that names a batch-number rule by its rule code. Jackson reads and writes the field
 * under the ruleCode key, and NON_NULL drops it when unset.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * GetBatchNumberRuleRequest
 * 获取批次号规则Request
 *
 */
@ApiModel(description = "获取批次号规则Request")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetBatchNumberRuleRequest extends BaseRequest {


    @JsonProperty("ruleCode")
    private String ruleCode = null;

    /**
     * The Swagger description sits on the getter rather than the field.
     */
    @ApiModelProperty(value = "规则编号")
    public String getRuleCode() {
        return ruleCode;
    }

    public void setRuleCode(String ruleCode) {
        this.ruleCode = ruleCode;
    }
}
