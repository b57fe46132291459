/*
 * Carries one rule-hit log record as a mutable JSON and Swagger data object with fifteen nullable
 * fields. Each field has a getter, a setter and a chainable method of the same name that sets it
 * and returns this. Jackson reads and writes every field under the key given in its @JsonProperty,
 * and the class-level NON_NULL rule leaves any field that is still null out of the output. equals,
 * hashCode and toString all walk the same fifteen fields in the same order, so a field added here
 * must be added to all three.
 */
package com.calnelor.elephant.drools.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Every field starts as null, so a DTO given only a few values serializes to just those keys, and
 * a fresh instance serializes as an empty object.
 */
@ApiModel(description = "规则命中履历表")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DroolsRulesHitLogDTO {

    /**
     * Fluent form of setLogRuleID: it stores the value and returns the same instance so calls
     * chain, as in new DroolsRulesHitLogDTO().logRuleID(1L).requestID("r1").
     */
    @JsonIgnore
    public DroolsRulesHitLogDTO logRuleID(Long logRuleID) {this.logRuleID = logRuleID; return this;}

    /**
     * 履历ID
     */
    @JsonProperty("logRuleID")
    private Long logRuleID = null;


    @ApiModelProperty("履历ID")
    public Long getLogRuleID() { return logRuleID; }
    public void setLogRuleID(Long logRuleID) { this.logRuleID = logRuleID; }




    @JsonIgnore
    public DroolsRulesHitLogDTO requestID(String requestID) {this.requestID = requestID; return this;}

    /**
     * 请求流水号
     */
    @JsonProperty("requestID")
    private String requestID = null;


    @ApiModelProperty("请求流水号")
    public String getRequestID() { return requestID; }
    public void setRequestID(String requestID) { this.requestID = requestID; }




    @JsonIgnore
    public DroolsRulesHitLogDTO ruleID(Long ruleID) {this.ruleID = ruleID; return this;}

    /**
     * 请求规则ID
     */
    @JsonProperty("ruleID")
    private Long ruleID = null;


    @ApiModelProperty("请求规则ID")
    public Long getRuleID() { return ruleID; }
    public void setRuleID(Long ruleID) { this.ruleID = ruleID; }




    @JsonIgnore
    public DroolsRulesHitLogDTO appID(Long appID) {this.appID = appID; return this;}

    /**
     * 应用ID
     */
    @JsonProperty("appID")
    private Long appID = null;


    @ApiModelProperty("应用ID")
    public Long getAppID() { return appID; }
    public void setAppID(Long appID) { this.appID = appID; }




    @JsonIgnore
    public DroolsRulesHitLogDTO appName(String appName) {this.appName = appName; return this;}

    /**
     * 应用名称
     */
    @JsonProperty("appName")
    private String appName = null;


    @ApiModelProperty("应用名称")
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }




    @JsonIgnore
    public DroolsRulesHitLogDTO sceneCode(String sceneCode) {this.sceneCode = sceneCode; return this;}

    /**
     * 场景CODE
     */
    @JsonProperty("sceneCode")
    private String sceneCode = null;


    @ApiModelProperty("场景CODE")
    public String getSceneCode() { return sceneCode; }
    public void setSceneCode(String sceneCode) { this.sceneCode = sceneCode; }




    @JsonIgnore
    public DroolsRulesHitLogDTO useType(Integer useType) {this.useType = useType; return this;}

    /**
     * 维度类型（0-默认；1-租户；）
     */
    @JsonProperty("useType")
    private Integer useType = null;


    @ApiModelProperty("维度类型（0-默认；1-租户；）")
    public Integer getUseType() { return useType; }
    public void setUseType(Integer useType) { this.useType = useType; }




    @JsonIgnore
    public DroolsRulesHitLogDTO useID(String useID) {this.useID = useID; return this;}

    /**
     * 纬度值
     */
    @JsonProperty("useID")
    private String useID = null;


    @ApiModelProperty("纬度值")
    public String getUseID() { return useID; }
    public void setUseID(String useID) { this.useID = useID; }




    /**
     * params, results and useRules are each held as a single string, so any structure inside them
     * is opaque to this class; equals compares them only as whole text, and toString re-indents
     * any line breaks they contain.
     */
    @JsonIgnore
    public DroolsRulesHitLogDTO params(String params) {this.params = params; return this;}

    /**
     * 请求参数
     */
    @JsonProperty("params")
    private String params = null;


    @ApiModelProperty("请求参数")
    public String getParams() { return params; }
    public void setParams(String params) { this.params = params; }




    @JsonIgnore
    public DroolsRulesHitLogDTO results(String results) {this.results = results; return this;}

    /**
     * 返回参数
     */
    @JsonProperty("results")
    private String results = null;


    @ApiModelProperty("返回参数")
    public String getResults() { return results; }
    public void setResults(String results) { this.results = results; }




    @JsonIgnore
    public DroolsRulesHitLogDTO useRules(String useRules) {this.useRules = useRules; return this;}

    /**
     * 命中规则
     */
    @JsonProperty("useRules")
    private String useRules = null;


    @ApiModelProperty("命中规则")
    public String getUseRules() { return useRules; }
    public void setUseRules(String useRules) { this.useRules = useRules; }




    /**
     * isSuccess is an Integer status code, not a boolean; equals compares it by value, so 200 and
     * 500 differ and null matches only null.
     */
    @JsonIgnore
    public DroolsRulesHitLogDTO isSuccess(Integer isSuccess) {this.isSuccess = isSuccess; return this;}

    /**
     * 请求结果（200-成功；500-失败；404-未命中）
     */
    @JsonProperty("isSuccess")
    private Integer isSuccess = null;


    @ApiModelProperty("请求结果（200-成功；500-失败；404-未命中）")
    public Integer getIsSuccess() { return isSuccess; }
    public void setIsSuccess(Integer isSuccess) { this.isSuccess = isSuccess; }




    /**
     * receiveTime, finishTime and createTime are plain Long values; this class does no conversion
     * on them and enforces no order between them.
     */
    @JsonIgnore
    public DroolsRulesHitLogDTO receiveTime(Long receiveTime) {this.receiveTime = receiveTime; return this;}

    /**
     * 接收时间
     */
    @JsonProperty("receiveTime")
    private Long receiveTime = null;


    @ApiModelProperty("接收时间")
    public Long getReceiveTime() { return receiveTime; }
    public void setReceiveTime(Long receiveTime) { this.receiveTime = receiveTime; }




    @JsonIgnore
    public DroolsRulesHitLogDTO finishTime(Long finishTime) {this.finishTime = finishTime; return this;}

    /**
     * 完成时间
     */
    @JsonProperty("finishTime")
    private Long finishTime = null;


    @ApiModelProperty("完成时间")
    public Long getFinishTime() { return finishTime; }
    public void setFinishTime(Long finishTime) { this.finishTime = finishTime; }




    @JsonIgnore
    public DroolsRulesHitLogDTO createTime(Long createTime) {this.createTime = createTime; return this;}

    /**
     * 创建时间
     */
    @JsonProperty("createTime")
    private Long createTime = null;


    @ApiModelProperty("创建时间")
    public Long getCreateTime() { return createTime; }
    public void setCreateTime(Long createTime) { this.createTime = createTime; }



    /**
     * Two objects are equal only if both are exactly this class and all fifteen fields match. The
     * getClass test means a subclass instance never matches. Objects.equals lets null match null,
     * so two fresh instances are equal.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DroolsRulesHitLogDTO droolsRulesHitLogDTO = (DroolsRulesHitLogDTO) o;
        return Objects.equals(logRuleID, droolsRulesHitLogDTO.logRuleID) &&
                Objects.equals(requestID, droolsRulesHitLogDTO.requestID) &&
                Objects.equals(ruleID, droolsRulesHitLogDTO.ruleID) &&
                Objects.equals(appID, droolsRulesHitLogDTO.appID) &&
                Objects.equals(appName, droolsRulesHitLogDTO.appName) &&
                Objects.equals(sceneCode, droolsRulesHitLogDTO.sceneCode) &&
                Objects.equals(useType, droolsRulesHitLogDTO.useType) &&
                Objects.equals(useID, droolsRulesHitLogDTO.useID) &&
                Objects.equals(params, droolsRulesHitLogDTO.params) &&
                Objects.equals(results, droolsRulesHitLogDTO.results) &&
                Objects.equals(useRules, droolsRulesHitLogDTO.useRules) &&
                Objects.equals(isSuccess, droolsRulesHitLogDTO.isSuccess) &&
                Objects.equals(receiveTime, droolsRulesHitLogDTO.receiveTime) &&
                Objects.equals(finishTime, droolsRulesHitLogDTO.finishTime) &&
                Objects.equals(createTime, droolsRulesHitLogDTO.createTime);
    }

    /**
     * Hashes the same fields as equals, so equal objects always give equal hashes. Any setter call
     * changes the hash, so an instance used as a HashMap key or HashSet element must not be
     * changed while it is stored there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(logRuleID, requestID, ruleID, appID, appName, sceneCode, useType, useID, params, results, useRules, isSuccess, receiveTime, finishTime, createTime);
    }


    /**
     * Builds a multi-line dump: the class name, then one indented "name: value" line per field,
     * then a closing brace. Null fields print as null rather than being skipped as they are in the
     * JSON form.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DroolsRulesHitLogDTO {\n");
        
        sb.append("    logRuleID: ").append(toIndentedString(logRuleID)).append("\n");
        sb.append("    requestID: ").append(toIndentedString(requestID)).append("\n");
        sb.append("    ruleID: ").append(toIndentedString(ruleID)).append("\n");
        sb.append("    appID: ").append(toIndentedString(appID)).append("\n");
        sb.append("    appName: ").append(toIndentedString(appName)).append("\n");
        sb.append("    sceneCode: ").append(toIndentedString(sceneCode)).append("\n");
        sb.append("    useType: ").append(toIndentedString(useType)).append("\n");
        sb.append("    useID: ").append(toIndentedString(useID)).append("\n");
        sb.append("    params: ").append(toIndentedString(params)).append("\n");
        sb.append("    results: ").append(toIndentedString(results)).append("\n");
        sb.append("    useRules: ").append(toIndentedString(useRules)).append("\n");
        sb.append("    isSuccess: ").append(toIndentedString(isSuccess)).append("\n");
        sb.append("    receiveTime: ").append(toIndentedString(receiveTime)).append("\n");
        sb.append("    finishTime: ").append(toIndentedString(finishTime)).append("\n");
        sb.append("    createTime: ").append(toIndentedString(createTime)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
    * Convert the given object to string with each line indented by 4 spaces (except the first line).
    */
    private String toIndentedString(java.lang.Object o) {
        // A null field becomes the text null here, because calling toString on it would throw.
        if (o == null) {
            return "null";
        }
        // Only line breaks inside the value get four extra spaces; the first line is left alone
        // because the caller has already written the field label before it. For example, params
        // "a\nb" prints as the line "    params: a" followed by "    b".
        return o.toString().replace("\n", "\n    ");
    }

}
