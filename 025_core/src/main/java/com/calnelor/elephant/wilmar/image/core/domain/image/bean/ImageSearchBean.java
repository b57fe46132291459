/*
 * Holds the filters of an image search (tenant id, bill code, exception status, ticket type and
 * image source) on top of the paging fields inherited from PageRequest. Every field is a boxed
 * type or String and stays null until its setter is called. The bean only carries the values and
 * does no checking or filtering of its own.
 */
package com.calnelor.elephant.wilmar.image.core.domain.image.bean;

import com.calnelor.elephant.basecommon.process.request.PageRequest;

/**
 * 图片搜索bean
 */
public class ImageSearchBean extends PageRequest {
    /**
     * 租户id
     */
    private Long tenantId;
    /**
     * 单据号
     */
    private String billCode;
    /**
     * 异常状态
     */
    private Integer exceptionStatus;
    /**
     * 票据类型
     */
    private String ticketType;
    /**
     * 图片来源
     */
    private Integer imageSource;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getBillCode() {
        return billCode;
    }

    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    /**
     * Exception status and image source are plain Integer codes, and the bean does not check their
     * range.
     */
    public Integer getExceptionStatus() {
        return exceptionStatus;
    }

    public void setExceptionStatus(Integer exceptionStatus) {
        this.exceptionStatus = exceptionStatus;
    }

    public String getTicketType() {
        return ticketType;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    public Integer getImageSource() {
        return imageSource;
    }

    public void setImageSource(Integer imageSource) {
        this.imageSource = imageSource;
    }
}
