/*
 * Carries a batch-number rule to be saved: its code, name, owning tenant, definition and
 * description. Each is a String bound to the JSON key of the same name, and NON_NULL output drops
 * any that are still null. Nothing here checks the format of the definition. The class declares no
 * equals, hashCode or toString of its own.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 保存批次号规则request
 *
 *
 */
@ApiModel(description = "批次号规则数据Request")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SaveBatchNumberRuleRequest extends BaseRequest {

    @JsonProperty("ruleCode")
    private String ruleCode = null;
    @JsonProperty("ruleName")
    private String ruleName = null;
    /**
     * Tenant is a String here, whereas RestoreHookTicketRequest holds its tenant id as a Long, so
     * values passed between them need conversion.
     */
    @JsonProperty("tenant")
    private String tenant = null;
    /**
     * Stored exactly as given. Whatever reads the rule definition must handle null or malformed
     * text, since nothing here checks it.
     */
    @JsonProperty("ruleDefine")
    private String ruleDefine = null;
    @JsonProperty("ruleDesc")
    private String ruleDesc = null;

    /**
     * 规则编号
     * @return ruleCode
     **/
    @ApiModelProperty("规则编号")
    public String getRuleCode() {
        return ruleCode;
    }
    public void setRuleCode(String ruleCode) {
        this.ruleCode = ruleCode;
    }

    /**
     * 规则名称
     * @return ruleName
     **/
    @ApiModelProperty("规则名称")
    public String getRuleName() {
        return ruleName;
    }
    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    /**
     * 所属租户
     * @return tenant
     **/
    @ApiModelProperty("所属租户")
    public String getTenant() {
        return tenant;
    }
    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    /**
     * 规则定义
     * @return ruleDefine
     **/
    @ApiModelProperty("规则定义")
    public String getRuleDefine() {
        return ruleDefine;
    }
    public void setRuleDefine(String ruleDefine) {
        this.ruleDefine = ruleDefine;
    }

    /**
     * 规则描述
     * @return ruleDesc
     **/
    @ApiModelProperty("规则描述")
    public String getRuleDesc() {
        return ruleDesc;
    }
    public void setRuleDesc(String ruleDesc) {
        this.ruleDesc = ruleDesc;
    }

}
