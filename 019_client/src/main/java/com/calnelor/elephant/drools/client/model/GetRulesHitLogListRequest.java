/*
 * Holds the filter fields for a paged search over rule hit log records, mapped to JSON by Jackson
 * on top of PageRequest, whose state takes part in equality, hashing and printing. Every field has
 * three accessors: a plain setter used by Jackson when deserializing, a getter that fixes the JSON
 * name and Swagger text, and a chainable method that sets the value and returns the same instance.
 * equals, hashCode and toString each cover all fifteen fields and then defer to the superclass, so
 * paging state counts toward identity and appears in the printed form.
 */
package com.calnelor.elephant.drools.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.PageRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * 规则命中履历表Request
 */
@ApiModel(description = "规则命中履历表Request")

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetRulesHitLogListRequest extends PageRequest {

  /**
   * Each field defaults to null, and the class-level NON_NULL setting drops any null field from
   * serialized JSON, so only the filters a caller actually sets are sent.
   */
  @JsonProperty("logRuleID")
  private Long logRuleID = null;

  @JsonProperty("requestID")
  private String requestID = null;

  @JsonProperty("ruleID")
  private Long ruleID = null;

  @JsonProperty("appID")
  private Long appID = null;

  @JsonProperty("appName")
  private String appName = null;

  @JsonProperty("sceneCode")
  private String sceneCode = null;

  @JsonProperty("useType")
  private Integer useType = null;

  @JsonProperty("useID")
  private String useID = null;

  @JsonProperty("params")
  private String params = null;

  @JsonProperty("results")
  private String results = null;

  @JsonProperty("useRules")
  private String useRules = null;

  /**
   * Typed as Integer because it holds a numeric status code rather than a boolean, so callers pass
   * a number; left null, it is omitted from the JSON.
   */
  @JsonProperty("isSuccess")
  private Integer isSuccess = null;

  /**
   * receiveTime, finishTime and createTime are stored exactly as given, and this class applies no
   * check between them or on their range.
   */
  @JsonProperty("receiveTime")
  private Long receiveTime = null;

  @JsonProperty("finishTime")
  private Long finishTime = null;

  @JsonProperty("createTime")
  private Long createTime = null;

  /**
   * Chainable counterpart of setLogRuleID: it stores the value and returns this, so a request can
   * be built as new GetRulesHitLogListRequest().appID(1L).sceneCode("x"). Every field below
   * follows the same pattern.
   */
  @JsonIgnore
  public GetRulesHitLogListRequest logRuleID(Long logRuleID) {
    this.logRuleID = logRuleID;
    return this;
  }

   /**
   * 履历ID
   * @return logRuleID
  **/
  @ApiModelProperty("履历ID")
  public Long getLogRuleID() {
    return logRuleID;
  }

  public void setLogRuleID(Long logRuleID) {
    this.logRuleID = logRuleID;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest requestID(String requestID) {
    this.requestID = requestID;
    return this;
  }

   /**
   * 请求流水号
   * @return requestID
  **/
  @ApiModelProperty("请求流水号")
  public String getRequestID() {
    return requestID;
  }

  public void setRequestID(String requestID) {
    this.requestID = requestID;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest ruleID(Long ruleID) {
    this.ruleID = ruleID;
    return this;
  }

   /**
   * 请求规则ID
   * @return ruleID
  **/
  @ApiModelProperty("请求规则ID")
  public Long getRuleID() {
    return ruleID;
  }

  public void setRuleID(Long ruleID) {
    this.ruleID = ruleID;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest appID(Long appID) {
    this.appID = appID;
    return this;
  }

   /**
   * 应用ID
   * @return appID
  **/
  @ApiModelProperty("应用ID")
  public Long getAppID() {
    return appID;
  }

  public void setAppID(Long appID) {
    this.appID = appID;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest appName(String appName) {
    this.appName = appName;
    return this;
  }

   /**
   * 应用名称
   * @return appName
  **/
  @ApiModelProperty("应用名称")
  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest sceneCode(String sceneCode) {
    this.sceneCode = sceneCode;
    return this;
  }

   /**
   * 场景CODE
   * @return sceneCode
  **/
  @ApiModelProperty("场景CODE")
  public String getSceneCode() {
    return sceneCode;
  }

  public void setSceneCode(String sceneCode) {
    this.sceneCode = sceneCode;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest useType(Integer useType) {
    this.useType = useType;
    return this;
  }

   /**
   * 维度类型（0-默认；1-租户；）
   * @return useType
  **/
  @ApiModelProperty("维度类型（0-默认；1-租户；）")
  public Integer getUseType() {
    return useType;
  }

  public void setUseType(Integer useType) {
    this.useType = useType;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest useID(String useID) {
    this.useID = useID;
    return this;
  }

   /**
   * 纬度值
   * @return useID
  **/
  @ApiModelProperty("纬度值")
  public String getUseID() {
    return useID;
  }

  public void setUseID(String useID) {
    this.useID = useID;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest params(String params) {
    this.params = params;
    return this;
  }

   /**
   * 请求参数
   * @return params
  **/
  @ApiModelProperty("请求参数")
  public String getParams() {
    return params;
  }

  public void setParams(String params) {
    this.params = params;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest results(String results) {
    this.results = results;
    return this;
  }

   /**
   * 返回参数
   * @return results
  **/
  @ApiModelProperty("返回参数")
  public String getResults() {
    return results;
  }

  public void setResults(String results) {
    this.results = results;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest useRules(String useRules) {
    this.useRules = useRules;
    return this;
  }

   /**
   * 命中规则
   * @return useRules
  **/
  @ApiModelProperty("命中规则")
  public String getUseRules() {
    return useRules;
  }

  public void setUseRules(String useRules) {
    this.useRules = useRules;
  }

  /**
   * Fluent setter for the status code; any Integer is accepted here, including values outside the
   * listed codes and null.
   */
  @JsonIgnore
  public GetRulesHitLogListRequest isSuccess(Integer isSuccess) {
    this.isSuccess = isSuccess;
    return this;
  }

   /**
   * 请求结果（200-成功；500-失败；404-未命中）
   * @return isSuccess
  **/
  @ApiModelProperty("请求结果（200-成功；500-失败；404-未命中）")
  public Integer getIsSuccess() {
    return isSuccess;
  }

  public void setIsSuccess(Integer isSuccess) {
    this.isSuccess = isSuccess;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest receiveTime(Long receiveTime) {
    this.receiveTime = receiveTime;
    return this;
  }

   /**
   * 接收时间
   * @return receiveTime
  **/
  @ApiModelProperty("接收时间")
  public Long getReceiveTime() {
    return receiveTime;
  }

  public void setReceiveTime(Long receiveTime) {
    this.receiveTime = receiveTime;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest finishTime(Long finishTime) {
    this.finishTime = finishTime;
    return this;
  }

   /**
   * 完成时间
   * @return finishTime
  **/
  @ApiModelProperty("完成时间")
  public Long getFinishTime() {
    return finishTime;
  }

  public void setFinishTime(Long finishTime) {
    this.finishTime = finishTime;
  }

  @JsonIgnore
  public GetRulesHitLogListRequest createTime(Long createTime) {
    this.createTime = createTime;
    return this;
  }

   /**
   * 创建时间
   * @return createTime
  **/
  @ApiModelProperty("创建时间")
  public Long getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Long createTime) {
    this.createTime = createTime;
  }


  /**
   * Uses getClass, so a subclass instance never equals this type even with the same values.
   * Objects.equals treats two nulls as equal, so two requests with the same unset filters match.
   * The superclass comparison runs last, requiring equal paging state as well.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GetRulesHitLogListRequest getRulesHitLogListRequest = (GetRulesHitLogListRequest) o;
    return Objects.equals(this.logRuleID, getRulesHitLogListRequest.logRuleID) &&
        Objects.equals(this.requestID, getRulesHitLogListRequest.requestID) &&
        Objects.equals(this.ruleID, getRulesHitLogListRequest.ruleID) &&
        Objects.equals(this.appID, getRulesHitLogListRequest.appID) &&
        Objects.equals(this.appName, getRulesHitLogListRequest.appName) &&
        Objects.equals(this.sceneCode, getRulesHitLogListRequest.sceneCode) &&
        Objects.equals(this.useType, getRulesHitLogListRequest.useType) &&
        Objects.equals(this.useID, getRulesHitLogListRequest.useID) &&
        Objects.equals(this.params, getRulesHitLogListRequest.params) &&
        Objects.equals(this.results, getRulesHitLogListRequest.results) &&
        Objects.equals(this.useRules, getRulesHitLogListRequest.useRules) &&
        Objects.equals(this.isSuccess, getRulesHitLogListRequest.isSuccess) &&
        Objects.equals(this.receiveTime, getRulesHitLogListRequest.receiveTime) &&
        Objects.equals(this.finishTime, getRulesHitLogListRequest.finishTime) &&
        Objects.equals(this.createTime, getRulesHitLogListRequest.createTime) &&
        super.equals(o);
  }

  /**
   * Combines the fifteen fields and the superclass hash, so any two requests that equals accepts
   * produce the same hash and can serve as map keys consistently.
   */
  @Override
  public int hashCode() {
    return Objects.hash(logRuleID, requestID, ruleID, appID, appName, sceneCode, useType, useID, params, results, useRules, isSuccess, receiveTime, finishTime, createTime, super.hashCode());
  }

  /**
   * Produces one line per field under a header, with the superclass text placed first; null fields
   * are printed as null rather than skipped, unlike the NON_NULL JSON output.
   */
  @Override
  public String toString() {
  
    StringBuilder sb = new StringBuilder();
    sb.append("class GetRulesHitLogListRequest {\n");
    // The superclass text passes through toIndentedString, so if it spans several lines, each
    // later line is pushed in by four spaces to sit inside this block.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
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
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Guards the null case, which is the default for every field, so toString never calls a method
    // on a missing value.
    if (o == null) {
      return "null";
    }
    // Each newline is replaced by a newline plus four spaces; for example, text x, newline, y
    // becomes x followed by "    y". Text without newlines comes back unchanged apart from the
    // toString call.
    return o.toString().replace("\n", "\n    ");
  }

}
