/*
 * Groups the file-handling rules for a transform setup: one URL for files still being transformed
 * and one for failed transforms, the per-suffix FileTransformInfo entries as both a list and a
 * string-keyed map, and a retry rule per scene. The list and the map are set independently, and
 * nothing here keeps them in step. Lombok's @Data supplies the getter and setter for fileRetry,
 * since none are written out.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class FileTransformTypeConfig implements Serializable {
    /**
     * Both URLs start as empty strings rather than null, so their getters return non-null unless a
     * setter is passed null.
     */
    private String transformingUrl = "";
    private String transformFailedUrl = "";
    private List<FileTransformInfo> fileList;
    private Map<String, FileTransformInfo> fileMap;
    /** Retry rule per transform scene. */
    private Map<String, FileTransformRetry> fileRetry;

    public String getTransformingUrl() {
        return transformingUrl;
    }

    public String getTransformFailedUrl() {
        return transformFailedUrl;
    }

    public List<FileTransformInfo> getFileList() {
        return fileList;
    }

    public Map<String, FileTransformInfo> getFileMap() {
        return fileMap;
    }

    public void setTransformingUrl(String transformingUrl) {
        this.transformingUrl = transformingUrl;
    }

    public void setTransformFailedUrl(String transformFailedUrl) {
        this.transformFailedUrl = transformFailedUrl;
    }

    public void setFileList(List<FileTransformInfo> fileList) {
        this.fileList = fileList;
    }

    public void setFileMap(Map<String, FileTransformInfo> fileMap) {
        this.fileMap = fileMap;
    }

    /**
     * Compares the two URLs, the list and the map, but not fileRetry, so configs that differ only
     * in retry rules are equal and hash alike. The list comparison depends on element order; the
     * map comparison does not.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof FileTransformTypeConfig)) return false;
        final FileTransformTypeConfig other = (FileTransformTypeConfig) o;
        // The reverse canEqual call lets a subclass opt out of equality with this class while
        // equals stays symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$transformingUrl = this.getTransformingUrl();
        final Object other$transformingUrl = other.getTransformingUrl();
        if (this$transformingUrl == null ? other$transformingUrl != null : !this$transformingUrl.equals(other$transformingUrl))
            return false;
        final Object this$transformFailedUrl = this.getTransformFailedUrl();
        final Object other$transformFailedUrl = other.getTransformFailedUrl();
        if (this$transformFailedUrl == null ? other$transformFailedUrl != null : !this$transformFailedUrl.equals(other$transformFailedUrl))
            return false;
        final Object this$fileList = this.getFileList();
        final Object other$fileList = other.getFileList();
        if (this$fileList == null ? other$fileList != null : !this$fileList.equals(other$fileList)) return false;
        final Object this$fileMap = this.getFileMap();
        final Object other$fileMap = other.getFileMap();
        if (this$fileMap == null ? other$fileMap != null : !this$fileMap.equals(other$fileMap)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof FileTransformTypeConfig;
    }

    @Override
    public int hashCode() {
        // Uses the same 59-based folding, with 43 for each null field. An empty list contributes 1
        // under the List hash contract, so a null list and an empty list hash differently.
        final int PRIME = 59;
        int result = 1;
        final Object $transformingUrl = this.getTransformingUrl();
        result = result * PRIME + ($transformingUrl == null ? 43 : $transformingUrl.hashCode());
        final Object $transformFailedUrl = this.getTransformFailedUrl();
        result = result * PRIME + ($transformFailedUrl == null ? 43 : $transformFailedUrl.hashCode());
        final Object $fileList = this.getFileList();
        result = result * PRIME + ($fileList == null ? 43 : $fileList.hashCode());
        final Object $fileMap = this.getFileMap();
        result = result * PRIME + ($fileMap == null ? 43 : $fileMap.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "FileTransformTypeConfig(transformingUrl=" + this.getTransformingUrl() + ", transformFailedUrl=" + this.getTransformFailedUrl() + ", fileList=" + this.getFileList() + ", fileMap=" + this.getFileMap() + ")";
    }
}
