/*
 * Holds one rule test case as a mutable bean that Jackson serializes and Swagger documents, with
 * every property a nullable wrapper that starts out null. Each property can be set in two ways: a
 * fluent method that returns the same instance for chaining, or a plain setter and getter pair.
 * The class-level NON_NULL rule drops unset properties from the JSON output. equals and hashCode
 * both cover all eleven fields, and toString prints them as an indented block through one shared
 * helper.
 */
package com.calnelor.elephant.drools.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * DroolsRulesCaseDTO
 */
@ApiModel(description = "null")
@JsonInclude(JsonInclude.Include.NON_NULL)

public class DroolsRulesCaseDTO {
  /**
   * Every field starts null, and under the class-level NON_NULL rule a null field is left out of
   * the serialized JSON rather than written as null, so a case filled in only partly serializes
   * just the fields that were set.
   */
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
   * Assigns the field and then returns this so assignments chain, as in new
   * DroolsRulesCaseDTO().caseID(1L).appID(2L); each field below follows the same pattern of fluent
   * method, getter and plain setter.
   */
  @JsonIgnore
  public DroolsRulesCaseDTO caseID(Long caseID) {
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
  public DroolsRulesCaseDTO appID(Long appID) {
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
  public DroolsRulesCaseDTO appName(String appName) {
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
  public DroolsRulesCaseDTO sceneCode(String sceneCode) {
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

  /**
   * Takes any Integer, null included, with no check against the codes listed in the property
   * description.
   */
  @JsonIgnore
  public DroolsRulesCaseDTO useType(Integer useType) {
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
  public DroolsRulesCaseDTO useID(String useID) {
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
  public DroolsRulesCaseDTO params(String params) {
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
  public DroolsRulesCaseDTO results(String results) {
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
  public DroolsRulesCaseDTO caseStatus(Integer caseStatus) {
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

  @JsonIgnore
  public DroolsRulesCaseDTO createTime(Long createTime) {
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
  public DroolsRulesCaseDTO updateTime(Long updateTime) {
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


  @Override
  public boolean equals(java.lang.Object o) {
    // When both references point to the same object, this returns at once without comparing the
    // eleven fields.
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means a subclass instance never equals a
    // plain DroolsRulesCaseDTO, which keeps equals symmetric in both directions.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DroolsRulesCaseDTO droolsRulesCaseDTO = (DroolsRulesCaseDTO) o;
    // Objects.equals counts two nulls as equal, so two new instances with nothing set compare
    // equal; all eleven fields must match for a true result.
    return Objects.equals(this.caseID, droolsRulesCaseDTO.caseID) &&
        Objects.equals(this.appID, droolsRulesCaseDTO.appID) &&
        Objects.equals(this.appName, droolsRulesCaseDTO.appName) &&
        Objects.equals(this.sceneCode, droolsRulesCaseDTO.sceneCode) &&
        Objects.equals(this.useType, droolsRulesCaseDTO.useType) &&
        Objects.equals(this.useID, droolsRulesCaseDTO.useID) &&
        Objects.equals(this.params, droolsRulesCaseDTO.params) &&
        Objects.equals(this.results, droolsRulesCaseDTO.results) &&
        Objects.equals(this.caseStatus, droolsRulesCaseDTO.caseStatus) &&
        Objects.equals(this.createTime, droolsRulesCaseDTO.createTime) &&
        Objects.equals(this.updateTime, droolsRulesCaseDTO.updateTime);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal instances give the same hash.
    // Because every field stays mutable, changing one after the object has gone into a HashSet or
    // become a HashMap key leaves it stored under its old hash.
    return Objects.hash(caseID, appID, appName, sceneCode, useType, useID, params, results, caseStatus, createTime, updateTime);
  }

  @Override
  public String toString() {
    // Writes a class-named header, then one line per field in declaration order, each indented
    // four spaces, then a closing brace. Every value passes through toIndentedString.
    StringBuilder sb = new StringBuilder();
    sb.append("class DroolsRulesCaseDTO {\n");
    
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
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text null, so toString never calls a method on a null reference.
    if (o == null) {
      return "null";
    }
    // Example: params holding "a\nb" becomes "a\n    b", which keeps the continuation line
    // indented under the field lines around it.
    return o.toString().replace("\n", "\n    ");
  }

}
