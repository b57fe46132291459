/*
 * Carries the filter fields for a paged query of rule cases as a Jackson-mapped bean built on
 * PageRequest, whose own state joins in equality, hashing and text output. Each field can be
 * filled in two ways: through a plain setter, which Jackson uses when reading JSON, or through a
 * same-named fluent method that returns the instance for chaining. Getters fix the JSON property
 * names and carry the Swagger descriptions. equals, hashCode and toString all fold in the
 * superclass, so two requests match only when both their filters and their paging state match.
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
 * Because of NON_NULL on the class, any field still at its null default is left out of serialized
 * JSON rather than written as null, so an unset filter is simply absent from the payload.
 */
@ApiModel(description = "Request")

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetRulesCaseListRequest extends PageRequest {

  @JsonProperty("caseID")
  private Long caseID = null;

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

  @JsonProperty("caseStatus")
  private Integer caseStatus = null;

  @JsonProperty("createTime")
  private Long createTime = null;

  @JsonProperty("updateTime")
  private Long updateTime = null;

  /**
   * Fluent form of setCaseID: it assigns the value and returns this, so several filters can be set
   * in one chained expression; every field below repeats this pattern.
   */
  @JsonIgnore
  public GetRulesCaseListRequest caseID(Long caseID) {
    this.caseID = caseID;
    return this;
  }

   /**
   * 用例ID
   * @return caseID
  **/
  @ApiModelProperty("用例ID")
  public Long getCaseID() {
    return caseID;
  }

  public void setCaseID(Long caseID) {
    this.caseID = caseID;
  }

  @JsonIgnore
  public GetRulesCaseListRequest appID(Long appID) {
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
  public GetRulesCaseListRequest appName(String appName) {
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
  public GetRulesCaseListRequest sceneCode(String sceneCode) {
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
  public GetRulesCaseListRequest useType(Integer useType) {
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
  public GetRulesCaseListRequest useID(String useID) {
    this.useID = useID;
    return this;
  }

   /**
   * 维度值
   * @return useID
  **/
  @ApiModelProperty("维度值")
  public String getUseID() {
    return useID;
  }

  public void setUseID(String useID) {
    this.useID = useID;
  }

  @JsonIgnore
  public GetRulesCaseListRequest params(String params) {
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
  public GetRulesCaseListRequest results(String results) {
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
  public GetRulesCaseListRequest caseStatus(Integer caseStatus) {
    this.caseStatus = caseStatus;
    return this;
  }

   /**
   * 状态（1 - 启用；0 - 停用）
   * @return caseStatus
  **/
  @ApiModelProperty("状态（1 - 启用；0 - 停用）")
  public Integer getCaseStatus() {
    return caseStatus;
  }

  public void setCaseStatus(Integer caseStatus) {
    this.caseStatus = caseStatus;
  }

  /**
   * Times are held as Long with no range check, so whatever number the caller passes is stored as
   * given; passing null keeps the field out of the JSON.
   */
  @JsonIgnore
  public GetRulesCaseListRequest createTime(Long createTime) {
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

  @JsonIgnore
  public GetRulesCaseListRequest updateTime(Long updateTime) {
    this.updateTime = updateTime;
    return this;
  }

   /**
   * 更新时间
   * @return updateTime
  **/
  @ApiModelProperty("更新时间")
  public Long getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(Long updateTime) {
    this.updateTime = updateTime;
  }


  /**
   * Uses getClass rather than instanceof, so an instance never equals an instance of a subclass
   * even with identical fields. Fields are compared with Objects.equals, so two nulls count as
   * equal. super.equals is checked last, so paging state must match too.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GetRulesCaseListRequest getRulesCaseListRequest = (GetRulesCaseListRequest) o;
    return Objects.equals(this.caseID, getRulesCaseListRequest.caseID) &&
        Objects.equals(this.appID, getRulesCaseListRequest.appID) &&
        Objects.equals(this.appName, getRulesCaseListRequest.appName) &&
        Objects.equals(this.sceneCode, getRulesCaseListRequest.sceneCode) &&
        Objects.equals(this.useType, getRulesCaseListRequest.useType) &&
        Objects.equals(this.useID, getRulesCaseListRequest.useID) &&
        Objects.equals(this.params, getRulesCaseListRequest.params) &&
        Objects.equals(this.results, getRulesCaseListRequest.results) &&
        Objects.equals(this.caseStatus, getRulesCaseListRequest.caseStatus) &&
        Objects.equals(this.createTime, getRulesCaseListRequest.createTime) &&
        Objects.equals(this.updateTime, getRulesCaseListRequest.updateTime) &&
        super.equals(o);
  }

  /**
   * Hashes the same eleven fields plus the superclass hash, in step with equals, so requests that
   * compare equal always yield the same value.
   */
  @Override
  public int hashCode() {
    return Objects.hash(caseID, appID, appName, sceneCode, useType, useID, params, results, caseStatus, createTime, updateTime, super.hashCode());
  }

  /**
   * Builds a multi-line text form: the superclass text comes first on its own indented line, then
   * one "name: value" line per field. Each value passes through toIndentedString so that its inner
   * lines stay aligned inside this block.
   */
  @Override
  public String toString() {
  
    StringBuilder sb = new StringBuilder();
    sb.append("class GetRulesCaseListRequest {\n");
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    caseID: ").append(toIndentedString(caseID)).append("\n");
    sb.append("    appID: ").append(toIndentedString(appID)).append("\n");
    sb.append("    appName: ").append(toIndentedString(appName)).append("\n");
    sb.append("    sceneCode: ").append(toIndentedString(sceneCode)).append("\n");
    sb.append("    useType: ").append(toIndentedString(useType)).append("\n");
    sb.append("    useID: ").append(toIndentedString(useID)).append("\n");
    sb.append("    params: ").append(toIndentedString(params)).append("\n");
    sb.append("    results: ").append(toIndentedString(results)).append("\n");
    sb.append("    caseStatus: ").append(toIndentedString(caseStatus)).append("\n");
    sb.append("    createTime: ").append(toIndentedString(createTime)).append("\n");
    sb.append("    updateTime: ").append(toIndentedString(updateTime)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the word null instead of failing on a toString call.
    if (o == null) {
      return "null";
    }
    // Every newline is followed by four added spaces, so a value whose text is a, newline, b
    // prints as a and then "    b" on the next line, matching the surrounding field lines; the
    // first line gets no extra indent because the caller has already written one.
    return o.toString().replace("\n", "\n    ");
  }

}
