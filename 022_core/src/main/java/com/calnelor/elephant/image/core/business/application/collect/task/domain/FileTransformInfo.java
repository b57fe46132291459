/*
 * Describes how one kind of file is to be handled: its suffix, whether it is transformed and with
 * which transform type, a default image URL, and whether OCR is required. It is a plain
 * serializable value. The accessors, equals, hashCode and toString are all written out, so
 * Lombok's @Data generates none of them. The three value methods read every field through its
 * getter.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.domain;

import java.io.Serializable;
import lombok.Data;

/**
 * 文件处理方式
 */
@Data
public class FileTransformInfo implements Serializable {
    private String fileSuffix;
    /**
     * Both flags start true, so a new entry means transform and run OCR until a setter turns
     * either off.
     */
    private boolean isTransform = true;
    private String transformType;
    private String defaultImageUrl;
    private boolean isRequireOcrFlag = true;

    public String getFileSuffix() {
        return fileSuffix;
    }

    public boolean isTransform() {
        return isTransform;
    }

    public String getTransformType() {
        return transformType;
    }

    public String getDefaultImageUrl() {
        return defaultImageUrl;
    }

    public boolean isRequireOcrFlag() {
        return isRequireOcrFlag;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    /**
     * The boolean accessors follow bean naming without the field's is prefix, so bean-style
     * binding sees properties called transform and requireOcrFlag, not isTransform and
     * isRequireOcrFlag.
     */
    public void setTransform(boolean isTransform) {
        this.isTransform = isTransform;
    }

    public void setTransformType(String transformType) {
        this.transformType = transformType;
    }

    public void setDefaultImageUrl(String defaultImageUrl) {
        this.defaultImageUrl = defaultImageUrl;
    }

    public void setRequireOcrFlag(boolean isRequireOcrFlag) {
        this.isRequireOcrFlag = isRequireOcrFlag;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof FileTransformInfo)) return false;
        final FileTransformInfo other = (FileTransformInfo) o;
        // Checking the other object's canEqual as well keeps equality symmetric if a subclass
        // overrides canEqual to refuse plain instances of this class.
        if (!other.canEqual(this)) return false;
        final Object this$fileSuffix = this.getFileSuffix();
        final Object other$fileSuffix = other.getFileSuffix();
        if (this$fileSuffix == null ? other$fileSuffix != null : !this$fileSuffix.equals(other$fileSuffix))
            return false;
        if (this.isTransform() != other.isTransform()) return false;
        final Object this$transformType = this.getTransformType();
        final Object other$transformType = other.getTransformType();
        if (this$transformType == null ? other$transformType != null : !this$transformType.equals(other$transformType))
            return false;
        final Object this$defaultImageUrl = this.getDefaultImageUrl();
        final Object other$defaultImageUrl = other.getDefaultImageUrl();
        if (this$defaultImageUrl == null ? other$defaultImageUrl != null : !this$defaultImageUrl.equals(other$defaultImageUrl))
            return false;
        if (this.isRequireOcrFlag() != other.isRequireOcrFlag()) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof FileTransformInfo;
    }

    @Override
    public int hashCode() {
        // Folds the five fields in order with multiplier 59. A null string adds 43, and a boolean
        // adds 79 for true or 97 for false. With all strings null and both flags true the steps
        // are 1*59+43=102, 102*59+79=6097, then 359766, then 21226237, and finally 1252348062.
        final int PRIME = 59;
        int result = 1;
        final Object $fileSuffix = this.getFileSuffix();
        result = result * PRIME + ($fileSuffix == null ? 43 : $fileSuffix.hashCode());
        result = result * PRIME + (this.isTransform() ? 79 : 97);
        final Object $transformType = this.getTransformType();
        result = result * PRIME + ($transformType == null ? 43 : $transformType.hashCode());
        final Object $defaultImageUrl = this.getDefaultImageUrl();
        result = result * PRIME + ($defaultImageUrl == null ? 43 : $defaultImageUrl.hashCode());
        result = result * PRIME + (this.isRequireOcrFlag() ? 79 : 97);
        return result;
    }

    @Override
    public String toString() {
        return "FileTransformInfo(fileSuffix=" + this.getFileSuffix() + ", isTransform=" + this.isTransform() + ", transformType=" + this.getTransformType() + ", defaultImageUrl=" + this.getDefaultImageUrl() + ", isRequireOcrFlag=" + this.isRequireOcrFlag() + ")";
    }
}
