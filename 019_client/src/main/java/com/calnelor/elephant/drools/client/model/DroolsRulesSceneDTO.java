/*
 * Carries one rule scene record as a mutable JSON and Swagger data object with six nullable
 * fields. Each field can be set through a setter or through a chainable method that returns this.
 * The NON_NULL rule leaves null fields out of the JSON, while equals, hashCode and toString all
 * use the same six fields.
 */
package com.calnelor.elephant.drools.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "规则场景表")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DroolsRulesSceneDTO {

    /**
     * Chainable setter: stores the value and returns this, e.g. new
     * DroolsRulesSceneDTO().appID(3L).sceneCode("s1").
     */
    @JsonIgnore
    public DroolsRulesSceneDTO sceneID(Long sceneID) {this.sceneID = sceneID; return this;}

    /**
     * 场景ID（自增主键）
     */
    @JsonProperty("sceneID")
    private Long sceneID = null;


    /**
     * Nothing in this class assigns the id. It stays null until a caller or deserialization sets
     * it, and while it is null it is omitted from the JSON output.
     */
    @ApiModelProperty("场景ID（自增主键）")
    public Long getSceneID() { return sceneID; }
    public void setSceneID(Long sceneID) { this.sceneID = sceneID; }




    @JsonIgnore
    public DroolsRulesSceneDTO appID(Long appID) {this.appID = appID; return this;}

    /**
     * 应用ID
     */
    @JsonProperty("appID")
    private Long appID = null;


    @ApiModelProperty("应用ID")
    public Long getAppID() { return appID; }
    public void setAppID(Long appID) { this.appID = appID; }




    @JsonIgnore
    public DroolsRulesSceneDTO appName(String appName) {this.appName = appName; return this;}

    /**
     * 应用名称
     */
    @JsonProperty("appName")
    private String appName = null;


    @ApiModelProperty("应用名称")
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }




    @JsonIgnore
    public DroolsRulesSceneDTO sceneCode(String sceneCode) {this.sceneCode = sceneCode; return this;}

    /**
     * 场景CODE
     */
    @JsonProperty("sceneCode")
    private String sceneCode = null;


    @ApiModelProperty("场景CODE")
    public String getSceneCode() { return sceneCode; }
    public void setSceneCode(String sceneCode) { this.sceneCode = sceneCode; }




    @JsonIgnore
    public DroolsRulesSceneDTO sceneDesc(String sceneDesc) {this.sceneDesc = sceneDesc; return this;}

    /**
     * 场景描述
     */
    @JsonProperty("sceneDesc")
    private String sceneDesc = null;


    @ApiModelProperty("场景描述")
    public String getSceneDesc() { return sceneDesc; }
    public void setSceneDesc(String sceneDesc) { this.sceneDesc = sceneDesc; }




    @JsonIgnore
    public DroolsRulesSceneDTO createTime(Long createTime) {this.createTime = createTime; return this;}

    /**
     * 创建时间
     */
    @JsonProperty("createTime")
    private Long createTime = null;


    @ApiModelProperty("创建时间")
    public Long getCreateTime() { return createTime; }
    public void setCreateTime(Long createTime) { this.createTime = createTime; }



    /**
     * Requires exactly this class, via getClass, and a match on all six fields, sceneID included.
     * Objects.equals treats two nulls as equal, so two scenes with null sceneID and the same other
     * values are equal.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DroolsRulesSceneDTO droolsRulesSceneDTO = (DroolsRulesSceneDTO) o;
        return Objects.equals(sceneID, droolsRulesSceneDTO.sceneID) &&
                Objects.equals(appID, droolsRulesSceneDTO.appID) &&
                Objects.equals(appName, droolsRulesSceneDTO.appName) &&
                Objects.equals(sceneCode, droolsRulesSceneDTO.sceneCode) &&
                Objects.equals(sceneDesc, droolsRulesSceneDTO.sceneDesc) &&
                Objects.equals(createTime, droolsRulesSceneDTO.createTime);
    }

    /**
     * Hashes the same six fields as equals. Every setter call changes the hash, so an instance
     * must not be changed while it is a key in a hash-based map or set.
     */
    @Override
    public int hashCode() {
        return Objects.hash(sceneID, appID, appName, sceneCode, sceneDesc, createTime);
    }


    /**
     * Lists the six fields one per line, printing null for unset ones instead of omitting them as
     * the JSON does.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DroolsRulesSceneDTO {\n");
        
        sb.append("    sceneID: ").append(toIndentedString(sceneID)).append("\n");
        sb.append("    appID: ").append(toIndentedString(appID)).append("\n");
        sb.append("    appName: ").append(toIndentedString(appName)).append("\n");
        sb.append("    sceneCode: ").append(toIndentedString(sceneCode)).append("\n");
        sb.append("    sceneDesc: ").append(toIndentedString(sceneDesc)).append("\n");
        sb.append("    createTime: ").append(toIndentedString(createTime)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
    * Convert the given object to string with each line indented by 4 spaces (except the first line).
    */
    private String toIndentedString(java.lang.Object o) {
        if (o == null) {
            return "null";
        }
        // Adds four spaces after each line break, so a multi-line sceneDesc such as "a\nb" prints
        // as "    sceneDesc: a" then "    b".
        return o.toString().replace("\n", "\n    ");
    }

}
