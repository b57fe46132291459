/*
 * Holds the inputs for asking for a serial number: a rule code, a date value, enumeration values,
 * a length and an auto-increment setting. With NON_NULL inclusion, Jackson leaves out of the JSON
 * it writes any field that is still null, so unset values never appear as explicit nulls.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 获取流水号数据request
 *
 *
 */
@ApiModel(description = "获取流水号数据Request")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetSerialNumberRequest extends BaseRequest {

    @JsonProperty("ruleCode")
    private String ruleCode = null;
    @JsonProperty("date")
    private String date = null;
    @JsonProperty("enumeration")
    private String enumeration = null;

    /**
     *规则编号
     **/
    @ApiModelProperty("规则编号")
    public String getRuleCode() {
        return ruleCode;
    }

    public void setRuleCode(String ruleCode) {
        this.ruleCode = ruleCode;
    }


    /**
     *日期值
     **/
    @ApiModelProperty("日期值")
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }


    /**
     *枚举值 多个以;分割
     **/
    @ApiModelProperty("枚举值 多个以;分割")
    public String getEnumeration() {
        return enumeration;
    }

    public void setEnumeration(String enumeration) {
        this.enumeration = enumeration;
    }

    /**
     * Has no JsonProperty annotation, so Jackson takes its name from the getter and setter pair.
     * Being an Integer, an unset length stays null and is left out of output.
     */
    private Integer length;

    /**
     * An Integer rather than a boolean, so the request can carry any number or none; nothing here
     * limits its range.
     */
    private Integer autoIncrementAble;

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getAutoIncrementAble() {
        return autoIncrementAble;
    }

    public void setAutoIncrementAble(Integer autoIncrementAble) {
        this.autoIncrementAble = autoIncrementAble;
    }
}
