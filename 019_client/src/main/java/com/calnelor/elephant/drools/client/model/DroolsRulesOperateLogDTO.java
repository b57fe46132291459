/*
 * Carries one operation-log record for a rule as a mutable JSON and Swagger data object with ten
 * nullable fields. Each field is reachable through a getter, a setter and a chainable method that
 * sets the field and returns this. Jackson uses the @JsonProperty key on each field and, under the
 * class-level NON_NULL rule, omits fields that are still null. equals, hashCode and toString cover
 * the same ten fields in the same order, so adding a field means updating all three.
 */
package com.calnelor.elephant.drools.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "null")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DroolsRulesOperateLogDTO {

    /**
     * Returns this after storing the value, so a record can be filled in one expression, e.g. new
     * DroolsRulesOperateLogDTO().ruleID(7L).operateType(1).createUser("u").
     */
    @JsonIgnore
    public DroolsRulesOperateLogDTO logOperateID(Long logOperateID) {this.logOperateID = logOperateID; return this;}

    /**
     * 操作日志ID
     */
    @JsonProperty("logOperateID")
    private Long logOperateID = null;


    @ApiModelProperty("操作日志ID")
    public Long getLogOperateID() { return logOperateID; }
    public void setLogOperateID(Long logOperateID) { this.logOperateID = logOperateID; }




    /**
     * operateType is a bare Integer; this class defines and checks no codes for it, so any value,
     * including null, is accepted and serialized as given.
     */
    @JsonIgnore
    public DroolsRulesOperateLogDTO operateType(Integer operateType) {this.operateType = operateType; return this;}

    /**
     * 操作类型
     */
    @JsonProperty("operateType")
    private Integer operateType = null;


    @ApiModelProperty("操作类型")
    public Integer getOperateType() { return operateType; }
    public void setOperateType(Integer operateType) { this.operateType = operateType; }




    @JsonIgnore
    public DroolsRulesOperateLogDTO ruleID(Long ruleID) {this.ruleID = ruleID; return this;}

    /**
     * 请求规则ID
     */
    @JsonProperty("ruleID")
    private Long ruleID = null;


    @ApiModelProperty("请求规则ID")
    public Long getRuleID() { return ruleID; }
    public void setRuleID(Long ruleID) { this.ruleID = ruleID; }




    @JsonIgnore
    public DroolsRulesOperateLogDTO appID(Long appID) {this.appID = appID; return this;}

    /**
     * 应用ID
     */
    @JsonProperty("appID")
    private Long appID = null;


    @ApiModelProperty("应用ID")
    public Long getAppID() { return appID; }
    public void setAppID(Long appID) { this.appID = appID; }




    @JsonIgnore
    public DroolsRulesOperateLogDTO appName(String appName) {this.appName = appName; return this;}

    /**
     * 应用名称
     */
    @JsonProperty("appName")
    private String appName = null;


    @ApiModelProperty("应用名称")
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }




    @JsonIgnore
    public DroolsRulesOperateLogDTO sceneCode(String sceneCode) {this.sceneCode = sceneCode; return this;}

    /**
     * 场景CODE
     */
    @JsonProperty("sceneCode")
    private String sceneCode = null;


    @ApiModelProperty("场景CODE")
    public String getSceneCode() { return sceneCode; }
    public void setSceneCode(String sceneCode) { this.sceneCode = sceneCode; }




    /**
     * Unlike DroolsRulesHitLogDTO, this class has a useID field but no useType field.
     */
    @JsonIgnore
    public DroolsRulesOperateLogDTO useID(String useID) {this.useID = useID; return this;}

    /**
     * 纬度值
     */
    @JsonProperty("useID")
    private String useID = null;


    @ApiModelProperty("纬度值")
    public String getUseID() { return useID; }
    public void setUseID(String useID) { this.useID = useID; }




    /**
     * contents is a free-form string; equals compares it only as whole text, and toString indents
     * any line breaks inside it.
     */
    @JsonIgnore
    public DroolsRulesOperateLogDTO contents(String contents) {this.contents = contents; return this;}

    /**
     * 操作内容
     */
    @JsonProperty("contents")
    private String contents = null;


    @ApiModelProperty("操作内容")
    public String getContents() { return contents; }
    public void setContents(String contents) { this.contents = contents; }




    @JsonIgnore
    public DroolsRulesOperateLogDTO createUser(String createUser) {this.createUser = createUser; return this;}

    /**
     * 创建人
     */
    @JsonProperty("createUser")
    private String createUser = null;


    @ApiModelProperty("创建人")
    public String getCreateUser() { return createUser; }
    public void setCreateUser(String createUser) { this.createUser = createUser; }




    @JsonIgnore
    public DroolsRulesOperateLogDTO createTime(Long createTime) {this.createTime = createTime; return this;}

    /**
     * 创建时间
     */
    @JsonProperty("createTime")
    private Long createTime = null;


    @ApiModelProperty("创建时间")
    public Long getCreateTime() { return createTime; }
    public void setCreateTime(Long createTime) { this.createTime = createTime; }



    /**
     * Equal only to another instance of exactly this class whose ten fields all match by
     * Objects.equals, where null matches null. A subclass instance is never equal, because
     * getClass is compared.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DroolsRulesOperateLogDTO droolsRulesOperateLogDTO = (DroolsRulesOperateLogDTO) o;
        return Objects.equals(logOperateID, droolsRulesOperateLogDTO.logOperateID) &&
                Objects.equals(operateType, droolsRulesOperateLogDTO.operateType) &&
                Objects.equals(ruleID, droolsRulesOperateLogDTO.ruleID) &&
                Objects.equals(appID, droolsRulesOperateLogDTO.appID) &&
                Objects.equals(appName, droolsRulesOperateLogDTO.appName) &&
                Objects.equals(sceneCode, droolsRulesOperateLogDTO.sceneCode) &&
                Objects.equals(useID, droolsRulesOperateLogDTO.useID) &&
                Objects.equals(contents, droolsRulesOperateLogDTO.contents) &&
                Objects.equals(createUser, droolsRulesOperateLogDTO.createUser) &&
                Objects.equals(createTime, droolsRulesOperateLogDTO.createTime);
    }

    /**
     * Uses the same ten fields as equals, so equal records hash alike. Changing any field through
     * a setter changes the hash, so an instance held in a hash-based collection must not be
     * mutated.
     */
    @Override
    public int hashCode() {
        return Objects.hash(logOperateID, operateType, ruleID, appID, appName, sceneCode, useID, contents, createUser, createTime);
    }


    /**
     * Prints the class name and one line per field in declaration order. Null values appear as
     * null here, even though the JSON form drops them.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DroolsRulesOperateLogDTO {\n");
        
        sb.append("    logOperateID: ").append(toIndentedString(logOperateID)).append("\n");
        sb.append("    operateType: ").append(toIndentedString(operateType)).append("\n");
        sb.append("    ruleID: ").append(toIndentedString(ruleID)).append("\n");
        sb.append("    appID: ").append(toIndentedString(appID)).append("\n");
        sb.append("    appName: ").append(toIndentedString(appName)).append("\n");
        sb.append("    sceneCode: ").append(toIndentedString(sceneCode)).append("\n");
        sb.append("    useID: ").append(toIndentedString(useID)).append("\n");
        sb.append("    contents: ").append(toIndentedString(contents)).append("\n");
        sb.append("    createUser: ").append(toIndentedString(createUser)).append("\n");
        sb.append("    createTime: ").append(toIndentedString(createTime)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
    * Convert the given object to string with each line indented by 4 spaces (except the first line).
    */
    private String toIndentedString(java.lang.Object o) {
        // Returns the text null instead of calling toString on a null field.
        if (o == null) {
            return "null";
        }
        // Indents every line after the first by four spaces so a multi-line value stays under its
        // label; for example, contents "x\ny" prints as "    contents: x" then "    y".
        return o.toString().replace("\n", "\n    ");
    }

}
