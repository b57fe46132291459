/*
 * Carries one upload request, with user and bill codes, an operation type, a list of type names
 * and a list of file entries, as mutable fields behind plain getters and setters. It is
 * Serializable. equals, hashCode and toString each cover all five fields in the same order,
 * comparing the two lists through List equality, so element order matters.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization of an instance succeeds only if the list objects and the FileObj elements it
 * holds are themselves serializable.
 */
public class UploadAuditFileRequest implements Serializable {
    private String userCode;
    private String billCode;
    private String fileOperationType;
    /**
     * Compared with List.equals, so ["a","b"] and ["b","a"] are different values.
     */
    private List<String> coverBusinessFileType;
    /**
     * Equality and hashing of this list rely on FileObj's own equals and hashCode for each
     * element, taken pairwise in order.
     */
    private List<FileObj> files;

    public String getUserCode() {
        return userCode;
    }

    public String getBillCode() {
        return billCode;
    }

    public String getFileOperationType() {
        return fileOperationType;
    }

    public List<String> getCoverBusinessFileType() {
        return coverBusinessFileType;
    }

    public List<FileObj> getFiles() {
        return files;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    public void setFileOperationType(String fileOperationType) {
        this.fileOperationType = fileOperationType;
    }

    public void setCoverBusinessFileType(List<String> coverBusinessFileType) {
        this.coverBusinessFileType = coverBusinessFileType;
    }

    public void setFiles(List<FileObj> files) {
        this.files = files;
    }

    /**
     * Null-safe field by field: two nulls match, null against a value fails, and the first
     * differing field ends the check.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof UploadAuditFileRequest)) return false;
        final UploadAuditFileRequest other = (UploadAuditFileRequest) o;
        // Makes the check symmetric with subclasses that narrow canEqual.
        if (!other.canEqual((Object) this)) return false;
        final Object this$userCode = this.getUserCode();
        final Object other$userCode = other.getUserCode();
        if (this$userCode == null ? other$userCode != null : !this$userCode.equals(other$userCode)) return false;
        final Object this$billCode = this.getBillCode();
        final Object other$billCode = other.getBillCode();
        if (this$billCode == null ? other$billCode != null : !this$billCode.equals(other$billCode)) return false;
        final Object this$fileOperationType = this.getFileOperationType();
        final Object other$fileOperationType = other.getFileOperationType();
        if (this$fileOperationType == null ? other$fileOperationType != null : !this$fileOperationType.equals(other$fileOperationType))
            return false;
        final Object this$coverBusinessFileType = this.getCoverBusinessFileType();
        final Object other$coverBusinessFileType = other.getCoverBusinessFileType();
        if (this$coverBusinessFileType == null ? other$coverBusinessFileType != null : !this$coverBusinessFileType.equals(other$coverBusinessFileType))
            return false;
        final Object this$files = this.getFiles();
        final Object other$files = other.getFiles();
        if (this$files == null ? other$files != null : !this$files.equals(other$files)) return false;
        return true;
    }

    /**
     * A subclass can override this so that plain instances of this type no longer count as equal
     * to it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof UploadAuditFileRequest;
    }

    /**
     * Starts at 1 and folds in each field as result * 59 + hash, with 43 for null. With all fields
     * null the steps give 102, 6061, 357642, 21100921 and 1244954382.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $userCode = this.getUserCode();
        result = result * PRIME + ($userCode == null ? 43 : $userCode.hashCode());
        final Object $billCode = this.getBillCode();
        result = result * PRIME + ($billCode == null ? 43 : $billCode.hashCode());
        final Object $fileOperationType = this.getFileOperationType();
        result = result * PRIME + ($fileOperationType == null ? 43 : $fileOperationType.hashCode());
        final Object $coverBusinessFileType = this.getCoverBusinessFileType();
        result = result * PRIME + ($coverBusinessFileType == null ? 43 : $coverBusinessFileType.hashCode());
        final Object $files = this.getFiles();
        result = result * PRIME + ($files == null ? 43 : $files.hashCode());
        return result;
    }

    /**
     * Lists print through their own toString, so file entries appear as FileObj renders itself.
     */
    @Override
    public String toString() {
        return "UploadAuditFileRequest(userCode=" + this.getUserCode() + ", billCode=" + this.getBillCode() + ", fileOperationType=" + this.getFileOperationType() + ", coverBusinessFileType=" + this.getCoverBusinessFileType() + ", files=" + this.getFiles() + ")";
    }
}
