/*
 * Names the file whose watermarked copy is wanted, by name, URL and id.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * FileWaterMarkRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FileWaterMarkRequest extends BaseRequest {
    private String fileName;
    private String fileUrl;
    private Long id;
    /**
     * Reads false when the caller leaves it out, because the initializer sets it first.
     */
    private Boolean inline = false;
}
