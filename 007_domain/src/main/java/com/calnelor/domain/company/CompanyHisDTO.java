/*
 * Holds one historical snapshot of a company's record: tax number, status, effective date,
 * identifiers, name, validity flag and update time. Most properties belong to the Info JSON view,
 * while status belongs to the List and Page views. Spring binds the dates from form or query
 * strings, and Jackson reads and writes them as JSON, both in the same yyyy-MM-dd HH:mm:ss
 * pattern, with JSON using GMT+8.
 */
package com.calnelor.domain.company;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonView;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 企业信息历史
 */
public class CompanyHisDTO implements Serializable {
    /**
     * 税号
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "税号")
    protected String taxNum;

    /**
     * 状态 启用:1 注销:0
     */
    @JsonView({View.List.class, View.Page.class})
    @ApiModelProperty(value = "启用状态", notes = "1:启用, 0:注销")
    protected Integer status;

    /**
     * 生效时间
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "生效时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date effectiveDate;

    /**
     * 公司ID
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "公司id")
    private Long companyId;

    /**
     * 企业编码
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "企业编码")
    private String companyCode;

    /**
     * 公司名称
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "公司名称")
    private String companyName;

    /***
     *历史记录是否有效
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "历史记录是否有效")
    private Byte effective;

    /**
     * 更新时间
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "更新时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;


    /**
     * Turns the stored Byte into a Boolean: 1 gives true, and 0, any other number or null gives
     * false. This getter returns Boolean while setEffective takes a Byte, so JSON output shows
     * true or false but input is a number.
     */
    public Boolean getEffective() {
        // A null value is checked before the comparison unboxes effective, and gives false.
        if (effective != null && 1 == effective) {
            return true;
        }
        return false;
    }

    @JsonView(View.Info.class)
    public void setTaxNum(String taxNum) {
        this.taxNum = taxNum;
    }

    /**
     * Status 1 means enabled and 0 means cancelled; it is bound only under the List or Page view,
     * unlike the setters that use the Info view.
     */
    @JsonView({View.List.class, View.Page.class})
    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Because of the GMT+8 zone, a string such as 10:00:00 is read as 10:00 at GMT+8, which is
     * 02:00 UTC.
     */
    @JsonView(View.Info.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    @JsonView(View.Info.class)
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    @JsonView(View.Info.class)
    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    @JsonView(View.Info.class)
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Accepts any Byte value, but only 1 later reads back as true from getEffective.
     */
    @JsonView(View.Info.class)
    public void setEffective(Byte effective) {
        this.effective = effective;
    }

    @JsonView(View.Info.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getTaxNum() {
        return taxNum;
    }

    public Integer getStatus() {
        return status;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public String getCompanyName() {
        return companyName;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    /**
     * Reads each field through its getter, so effective is printed as true or false rather than
     * the stored byte.
     */
    @Override
    public String toString() {
        return "CompanyHisDTO(taxNum=" + getTaxNum() + ", status=" + getStatus() + ", effectiveDate=" + getEffectiveDate() + ", companyId=" + getCompanyId() + ", companyCode=" + getCompanyCode() + ", companyName=" + getCompanyName() + ", effective=" + getEffective() + ", updateTime=" + getUpdateTime() + ")";
    }
}
