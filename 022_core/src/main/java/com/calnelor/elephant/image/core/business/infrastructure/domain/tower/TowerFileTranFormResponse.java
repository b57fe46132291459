/*
 * Models a file-conversion result as a Lombok bean, with nested types for each output file's
 * details and for document attributes such as page count. The hand-written getCommentsCode reads
 * the comments field as JSON and returns its "code" entry as an Optional.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.tower;

import com.calnelor.general.utils.json.JsonUtil;

import java.util.List;
import java.util.Optional;

import lombok.Data;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class TowerFileTranFormResponse {
    /**
     * Reads the "code" entry of the JSON held in comments.
     */
    public Optional<String> getCommentsCode() {
        // A null or blank comments string yields empty before any parsing, so JsonUtil.toMap is
        // never called on it.
        if (StringUtils.isBlank(comments)) {
            return Optional.empty();
        }
        // MapUtils.getString gives null when the key is absent, and ofNullable turns that into an
        // empty Optional.
        return Optional.ofNullable(MapUtils.getString(JsonUtil.toMap(comments), "code"));
    }
    @Data
    public static class FileAttributeVODTO {
        private String attribute;
        private String bookmarks;
        private String content;
        private Integer pageCount;
    }

    @Data
    public static class DetailsDTO {
        private String fileName;
        private Integer fileSize;
        private String ossPath;
        private String updateTime;
    }

    private String convertId;
    private String convertTime;
    private Integer convertType;
    private String destFileName;
    private String destFileSize;
    private String destStoragePath;
    private List<DetailsDTO> details;
    private String fcsCustomData;
    private FileAttributeVODTO fileAttributeVO;
    private String fileHash;
    private String ossPath;
    private String signaturePath;
    private String srcFileName;
    private String srcFileSize;
    private String srcStoragePath;
    private String viewUrl;
    private Integer status;
    private String comments;
}
