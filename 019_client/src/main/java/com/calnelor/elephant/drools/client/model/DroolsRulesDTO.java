/*
 * Holds one rule record, covering its scope, status, content, replay flag and enable and expire
 * times, as a mutable bean that Jackson serializes and Swagger documents. Every property is a
 * nullable wrapper that starts out null, and the class-level NON_NULL rule omits null properties
 * from the JSON output. Each property can be set with a chainable method that returns this or with
 * a conventional setter, and read with a getter. equals and hashCode agree on all fourteen fields,
 * and toString lays them out one per line through an indentation helper.
 */
package com.calnelor.elephant.drools.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * 规则表
 */
@ApiModel(description = "规则表")
@JsonInclude(JsonInclude.Include.NON_NULL)

public class DroolsRulesDTO {
  /**
   * Like every field here, ruleID starts null, so a DTO built for a new rule can be serialized
   * without any ruleID key at all.
   */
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

  @JsonProperty("ruleStatus")
  private Integer ruleStatus = null;

  @JsonProperty("ruleContent")
  private String ruleContent = null;

  @JsonProperty("ruleDesc")
  private String ruleDesc = null;

  @JsonProperty("canReplay")
  private Integer canReplay = null;

  @JsonProperty("enableTime")
  private Long enableTime = null;

  @JsonProperty("expireTime")
  private Long expireTime = null;

  @JsonProperty("createTime")
  private Long createTime = null;

  @JsonProperty("updateTime")
  private Long updateTime = null;

  /**
   * Sets the field and returns this so several assignments fit in one expression, as in new
   * DroolsRulesDTO().ruleID(7L).ruleStatus(1); every other property has a fluent method of the
   * same shape.
   */
  @JsonIgnore
  public DroolsRulesDTO ruleID(Long ruleID) {
    this.ruleID = ruleID;
    return this;
  }

  /**
   * 规则ID（自增主键）
   * @return ruleID
  **/
  @ApiModelProperty("规则ID（自增主键）")


  public Long getRuleID() {
    return ruleID;
  }

  public void setRuleID(Long ruleID) {
    this.ruleID = ruleID;
  }

  @JsonIgnore
  public DroolsRulesDTO appID(Long appID) {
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
  public DroolsRulesDTO appName(String appName) {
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
  public DroolsRulesDTO sceneCode(String sceneCode) {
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
  public DroolsRulesDTO useType(Integer useType) {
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
  public DroolsRulesDTO useID(String useID) {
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

  /**
   * Stores any Integer, null included; this class does not check the value against the status
   * codes in the property description or against enableTime and expireTime.
   */
  @JsonIgnore
  public DroolsRulesDTO ruleStatus(Integer ruleStatus) {
    this.ruleStatus = ruleStatus;
    return this;
  }

  /**
   * 规则状态（0-暂存；1-启用；2-过期）
   * @return ruleStatus
  **/
  @ApiModelProperty("规则状态（0-暂存；1-启用；2-过期）")


  public Integer getRuleStatus() {
    return ruleStatus;
  }

  public void setRuleStatus(Integer ruleStatus) {
    this.ruleStatus = ruleStatus;
  }

  /**
   * The rule text is held as a single String; if it spans several lines, toString keeps those
   * lines indented through toIndentedString.
   */
  @JsonIgnore
  public DroolsRulesDTO ruleContent(String ruleContent) {
    this.ruleContent = ruleContent;
    return this;
  }

  /**
   * 规则内容
   * @return ruleContent
  **/
  @ApiModelProperty("规则内容")


  public String getRuleContent() {
    return ruleContent;
  }

  public void setRuleContent(String ruleContent) {
    this.ruleContent = ruleContent;
  }

  @JsonIgnore
  public DroolsRulesDTO ruleDesc(String ruleDesc) {
    this.ruleDesc = ruleDesc;
    return this;
  }

  /**
   * 内容描述
   * @return ruleDesc
  **/
  @ApiModelProperty("内容描述")


  public String getRuleDesc() {
    return ruleDesc;
  }

  public void setRuleDesc(String ruleDesc) {
    this.ruleDesc = ruleDesc;
  }

  @JsonIgnore
  public DroolsRulesDTO canReplay(Integer canReplay) {
    this.canReplay = canReplay;
    return this;
  }

  /**
   * 是否支持流量回放（0-不支持，1支持）
   * @return canReplay
  **/
  @ApiModelProperty("是否支持流量回放（0-不支持，1支持）")


  public Integer getCanReplay() {
    return canReplay;
  }

  public void setCanReplay(Integer canReplay) {
    this.canReplay = canReplay;
  }

  /**
   * enableTime and expireTime are set independently of each other, and nothing here requires one
   * to precede the other or either one to be non-null.
   */
  @JsonIgnore
  public DroolsRulesDTO enableTime(Long enableTime) {
    this.enableTime = enableTime;
    return this;
  }

  /**
   * 启用时间
   * @return enableTime
  **/
  @ApiModelProperty("启用时间")


  public Long getEnableTime() {
    return enableTime;
  }

  public void setEnableTime(Long enableTime) {
    this.enableTime = enableTime;
  }

  @JsonIgnore
  public DroolsRulesDTO expireTime(Long expireTime) {
    this.expireTime = expireTime;
    return this;
  }

  /**
   * 过期时间
   * @return expireTime
  **/
  @ApiModelProperty("过期时间")


  public Long getExpireTime() {
    return expireTime;
  }

  public void setExpireTime(Long expireTime) {
    this.expireTime = expireTime;
  }

  @JsonIgnore
  public DroolsRulesDTO createTime(Long createTime) {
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
  public DroolsRulesDTO updateTime(Long updateTime) {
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
    // Returns at once when both references are the same object, without comparing the fourteen
    // fields.
    if (this == o) {
      return true;
    }
    // Using getClass instead of instanceof keeps equals symmetric: an instance of a subclass never
    // equals a plain DroolsRulesDTO, and the reverse comparison also fails.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DroolsRulesDTO droolsRulesDTO = (DroolsRulesDTO) o;
    // Every field is compared with Objects.equals, so two nulls match and two empty instances are
    // equal; a difference in any single field, even updateTime, makes the result false.
    return Objects.equals(this.ruleID, droolsRulesDTO.ruleID) &&
        Objects.equals(this.appID, droolsRulesDTO.appID) &&
        Objects.equals(this.appName, droolsRulesDTO.appName) &&
        Objects.equals(this.sceneCode, droolsRulesDTO.sceneCode) &&
        Objects.equals(this.useType, droolsRulesDTO.useType) &&
        Objects.equals(this.useID, droolsRulesDTO.useID) &&
        Objects.equals(this.ruleStatus, droolsRulesDTO.ruleStatus) &&
        Objects.equals(this.ruleContent, droolsRulesDTO.ruleContent) &&
        Objects.equals(this.ruleDesc, droolsRulesDTO.ruleDesc) &&
        Objects.equals(this.canReplay, droolsRulesDTO.canReplay) &&
        Objects.equals(this.enableTime, droolsRulesDTO.enableTime) &&
        Objects.equals(this.expireTime, droolsRulesDTO.expireTime) &&
        Objects.equals(this.createTime, droolsRulesDTO.createTime) &&
        Objects.equals(this.updateTime, droolsRulesDTO.updateTime);
  }

  @Override
  public int hashCode() {
    // Uses the same fourteen fields as equals, so equal objects hash alike. Mutating any field
    // after the object is stored in a hash-based collection changes its hash and can make it
    // impossible to find there.
    return Objects.hash(ruleID, appID, appName, sceneCode, useType, useID, ruleStatus, ruleContent, ruleDesc, canReplay, enableTime, expireTime, createTime, updateTime);
  }

  @Override
  public String toString() {
    // Builds a block that starts with the class name, then gives each field on its own line
    // indented four spaces and in declaration order, and ends with a closing brace. Absent values
    // appear as null instead of being skipped, unlike in the JSON output.
    StringBuilder sb = new StringBuilder();
    sb.append("class DroolsRulesDTO {\n");
    
    sb.append("    ruleID: ").append(toIndentedString(ruleID)).append("\n");
    sb.append("    appID: ").append(toIndentedString(appID)).append("\n");
    sb.append("    appName: ").append(toIndentedString(appName)).append("\n");
    sb.append("    sceneCode: ").append(toIndentedString(sceneCode)).append("\n");
    sb.append("    useType: ").append(toIndentedString(useType)).append("\n");
    sb.append("    useID: ").append(toIndentedString(useID)).append("\n");
    sb.append("    ruleStatus: ").append(toIndentedString(ruleStatus)).append("\n");
    sb.append("    ruleContent: ").append(toIndentedString(ruleContent)).append("\n");
    sb.append("    ruleDesc: ").append(toIndentedString(ruleDesc)).append("\n");
    sb.append("    canReplay: ").append(toIndentedString(canReplay)).append("\n");
    sb.append("    enableTime: ").append(toIndentedString(enableTime)).append("\n");
    sb.append("    expireTime: ").append(toIndentedString(expireTime)).append("\n");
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
    // Returning the text null here keeps toString from failing on fields that were never set.
    if (o == null) {
      return "null";
    }
    // Example: a ruleContent of "when\nthen" becomes "when\n    then", so its second line stays
    // indented to match the surrounding field lines.
    return o.toString().replace("\n", "\n    ");
  }

}
