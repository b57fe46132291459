/*
 * Serializable, Swagger-described model of a file with seven String properties, each starting null
 * and bound to a JSON key of the same name. Its accessors store and return values unchanged, with
 * no checks.
 */
package com.calnelor.elephant.image.openapi.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;

/**
 * 文件对象
 */
@ApiModel(description = "文件对象")
public class FileObj implements Serializable {
    /**
     * fileUrl
     **/
    @JsonProperty("fileUrl")
    private String fileUrl = null;

    /**
     * fileStream
     **/
    @JsonProperty("fileStream")
    private String fileStream = null;

    /**
     * isTransform
     **/
    @JsonProperty("isTransform")
    private String isTransform = null;

    /**
     * fileType
     **/
    @JsonProperty("fileType")
    private String fileType = null;

    /**
     * fileName
     **/
    @JsonProperty("fileName")
    private String fileName = null;

    /**
     * businessFileType
     **/
    @JsonProperty("businessFileType")
    private String businessFileType = null;
    /**
     * attachmentName
     **/
    @JsonProperty("attachmentName")
    private String attachmentName = null;

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * Stores the value as given, including null or empty text; no URL format is checked.
     */
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileStream() {
        return fileStream;
    }

    /**
     * Replaces any earlier value; nothing ties this field to fileUrl, so both may be set at once.
     */
    public void setFileStream(String fileStream) {
        this.fileStream = fileStream;
    }

    public String getIsTransform() {
        return isTransform;
    }

    /**
     * isTransform is a String, not a boolean, so any text is accepted and returned unchanged.
     */
    public void setIsTransform(String isTransform) {
        this.isTransform = isTransform;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getBusinessFileType() {
        return businessFileType;
    }

    public void setBusinessFileType(String businessFileType) {
        this.businessFileType = businessFileType;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }
}
