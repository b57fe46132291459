/*
 * Request body for editing a batch number rule: its key, code, name, tenant, definition,
 * description and enabled status. Every field starts null and null fields are left out of JSON
 * output, so a caller sends only what it sets. The class declares no equals, hashCode or toString
 * of its own, so those behave as BaseRequest or Object define them.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 修改批次号规则数据Request
 */

@ApiModel(description = "修改批次号规则数据Request")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UpdateBatchNumberRuleRequest extends BaseRequest {


	/**
	 * 批次号规则主键
	 */
	@JsonProperty("ruleId")
	private Long ruleId = null;

	/**
	 * 规则编号
	 */
	@JsonProperty("ruleCode")
	private String ruleCode = null;

	/**
	 * 规则名称
	 */
	@JsonProperty("ruleName")
	private String ruleName = null;

	/**
	 * 所属租户
	 */
	@JsonProperty("tenant")
	private String tenant = null;

	/**
	 * 规则定义
	 */
	@JsonProperty("ruleDefine")
	private String ruleDefine = null;

	/**
	 * 规则描述
	 */
	@JsonProperty("ruleDesc")
	private String ruleDesc = null;

	/**
	 * 启用禁用 1启用 0禁用
	 */
	@JsonProperty("status")
	private Integer status = null;
	
	/**
	 * The Swagger descriptions sit on the getters rather than the fields, so the API docs take
	 * them from the accessor side.
	 */
	@ApiModelProperty(value = "批次号规则主键")
	public Long getRuleId() {
		return ruleId;
	}

	/**
	 * Plain setters with no checks; any value, null included, is stored as given.
	 */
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
	
	@ApiModelProperty(value = "规则名称")
	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}
	
	@ApiModelProperty(value = "所属租户")
	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
	
	@ApiModelProperty(value = "规则定义")
	public String getRuleDefine() {
		return ruleDefine;
	}

	public void setRuleDefine(String ruleDefine) {
		this.ruleDefine = ruleDefine;
	}
	
	@ApiModelProperty(value = "规则描述")
	public String getRuleDesc() {
		return ruleDesc;
	}

	public void setRuleDesc(String ruleDesc) {
		this.ruleDesc = ruleDesc;
	}
	
	/**
	 * Nothing restricts the value to 1 or 0; other integers are stored and sent unchanged.
	 */
	@ApiModelProperty(value = "启用禁用 1启用 0禁用")
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

}
