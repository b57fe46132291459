/*
 * Filters for archive images by id, status, keyword and types. Because callSuper is true, equals
 * and hashCode include BaseRequest's fields.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * ArchiveImageRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ArchiveImageRequest extends BaseRequest {
    private Long id;
    private String archiveStatus;
    private String keyWord;
    private String archiveType;
    private String type;
}
