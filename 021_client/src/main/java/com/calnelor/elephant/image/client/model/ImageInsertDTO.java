/*
 * Describes one image record to be inserted. The fields are batch, bill and bill-entity codes,
 * file name, order, category, source, URL and type with their handle counterparts, a public flag
 * and a page code. It is a plain holder with no logic of its own. Each field maps to the JSON key
 * of the same name and, through NON_NULL, is dropped from serialized output while null. It is
 * Serializable for Java serialization, and because it declares no equals or hashCode, two
 * instances with identical values are still different objects.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;

/**
 * 影像表
 *
 */
@ApiModel(description = "影像表")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImageInsertDTO implements Serializable {

    @JsonProperty("batchNo")
    private String batchNo = null;
    @JsonProperty("billCode")
    private String billCode = null;
    @JsonProperty("billEntityCode")
    private String billEntityCode = null;
    @JsonProperty("fileName")
    private String fileName = null;
    /**
     * An Integer, so an order that was never set stays null and is omitted, instead of defaulting
     * to 0.
     */
    @JsonProperty("fileOrder")
    private Integer fileOrder = null;
    /**
     * Category is numeric while imageSource below is a String, so callers must send a value
     * Jackson can read as an Integer here.
     */
    @JsonProperty("imageCategory")
    private Integer imageCategory = null;
    @JsonProperty("imageSource")
    private String imageSource = null;
    @JsonProperty("fileUrl")
    private String fileUrl = null;
    /**
     * A separate field next to fileUrl. The two are set and read independently, and nothing here
     * keeps them in step.
     */
    @JsonProperty("fileUrlHandle")
    private String fileUrlHandle = null;
    @JsonProperty("fileType")
    private String fileType = null;
    @JsonProperty("fileTypeHandle")
    private String fileTypeHandle = null;
    /**
     * Held as an Integer rather than a boolean, so the accepted values are whatever callers agree
     * on. Null means the flag was not set, and it is then left out of the JSON.
     */
    @JsonProperty("isPublic")
    private Integer isPublic = null;
    @JsonProperty("pageCode")
    private String pageCode = null;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getBillCode() {
        return billCode;
    }

    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    public String getBillEntityCode() {
        return billEntityCode;
    }

    public void setBillEntityCode(String billEntityCode) {
        this.billEntityCode = billEntityCode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Integer getFileOrder() {
        return fileOrder;
    }

    public void setFileOrder(Integer fileOrder) {
        this.fileOrder = fileOrder;
    }

    public Integer getImageCategory() {
        return imageCategory;
    }

    public void setImageCategory(Integer imageCategory) {
        this.imageCategory = imageCategory;
    }

    public String getImageSource() {
        return imageSource;
    }

    public void setImageSource(String imageSource) {
        this.imageSource = imageSource;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileUrlHandle() {
        return fileUrlHandle;
    }

    public void setFileUrlHandle(String fileUrlHandle) {
        this.fileUrlHandle = fileUrlHandle;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileTypeHandle() {
        return fileTypeHandle;
    }

    public void setFileTypeHandle(String fileTypeHandle) {
        this.fileTypeHandle = fileTypeHandle;
    }

    public Integer getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Integer isPublic) {
        this.isPublic = isPublic;
    }

    public String getPageCode() {
        return pageCode;
    }

    public void setPageCode(String pageCode) {
        this.pageCode = pageCode;
    }


}
