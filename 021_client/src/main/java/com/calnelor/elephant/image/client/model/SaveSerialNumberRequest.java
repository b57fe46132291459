/*
 * Carries a serial number to be saved, along with the rule code, date value and enumeration it
 * belongs to. All four are Strings bound to same-named JSON keys and omitted from output while
 * null. It repeats the rule code, date and enumeration fields of GetSerialNumberRequest and adds
 * the serial number value itself.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 保存流水号request
 *
 *
 */
@ApiModel(description = "保存流水号request")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SaveSerialNumberRequest extends BaseRequest {

    @JsonProperty("ruleCode")
    private String ruleCode = null;
    @JsonProperty("date")
    private String date = null;
    @JsonProperty("enumeration")
    private String enumeration = null;
    /**
     * A String, so leading zeros or mixed characters in a serial number survive as sent. Nothing
     * here checks its length or format.
     */
    @JsonProperty("serialNumber")
    private String serialNumber = null;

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
     *枚举值
     **/
    @ApiModelProperty("枚举值")
    public String getEnumeration() {
        return enumeration;
    }

    public void setEnumeration(String enumeration) {
        this.enumeration = enumeration;
    }


    /**
     *流水号值
     **/
    @ApiModelProperty("流水号值")
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }


}
