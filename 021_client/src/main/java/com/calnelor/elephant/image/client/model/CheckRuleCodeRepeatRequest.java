/*
 * Request that carries a rule id, a rule code and a tenant id to check whether a rule code is
 * already taken. Jackson maps each field by its @JsonProperty name, and NON_NULL leaves any field
 * that is still null out of the JSON.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * CheckRuleCodeRepeatRequest
 * 规则编码验重request
 *
 */
@ApiModel(description = "规则编码验重request")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CheckRuleCodeRepeatRequest extends BaseRequest {

    /**
     * The null default means an unset ruleId is left out when the request is serialized.
     */
    @JsonProperty("ruleId")
    private Long ruleId = null;

    @JsonProperty("ruleCode")
    private String ruleCode = null;

    /**
     * The JSON key is tenant, not tenantId, so clients must send and read tenant even though the
     * getter and setter use tenantId.
     */
    @JsonProperty("tenant")
    private Long tenantId = null;

    /**
     * Swagger descriptions are placed on the getters, not on the fields.
     */
    @ApiModelProperty(value = "批次号规则主键")
    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    @ApiModelProperty(value = "规则编号")
    public String getRuleCode() {
        return ruleCode;
    }

    public void setRuleCode(String ruleCode) {
        this.ruleCode = ruleCode;
    }

    @ApiModelProperty(value = "租户")
    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }
}
